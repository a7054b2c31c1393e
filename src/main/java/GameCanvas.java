import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] pairOffsets;
    private static byte[] fixtureSeeds;
    private static int visibleRows;
    private static int baseY;
    private static int bannerTop;
    private static final int[][] statChartLayout;
    private static int demoLabelY;
    private static int labelY;
    private static final int[] fadeColor;
    public static final int[] loadingBarColors;
    private static int loadingBarHeight;
    private static int loadingPanelHeight;
    private static int loadingTextY;
    private static int tableTop;
    private static final int[] defaultRecordTimes;
    private static final String[] timeRecordNames;
    private static final int[] defaultRecordPoints;
    private static final String[] pointRecordNames;
    private static int[] controlHelpTexts;
    private static final int[] infoHelpTexts;
    private static final int[] modeHelpTexts;
    private static final int[] aboutRows;
    private static final int ABOUT_ROW_COUNT;
    private static int promptTop;
    private static short[] menuItems;
    private static int[] demoLockedItems;
    public static final int[] settingValues;
    private static short[][] menus;
    private static final int[] trophyTitleIds;
    private static int keysDown;
    public static final int[] keyState;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String demoLinkUrl;
    private static byte demoType;
    private static boolean upSellEnabled;
    private static String upSellLinkUrl;
    private static Image demoLockImage;
    private static Image fadeImage;
    private static Image ballImage;
    private static Image backgroundImage;
    private static Image titleBarCapImage;
    private static Image bannerImage2;
    private static Image normalLeftImage;
    private static Image normalRightImage;
    private static Image dimLeftImage;
    private static Image dimRightImage;
    private static Image brightLeftImage;
    private static Image brightRightImage;
    private static Image bandCornerImage;
    private static Image[] kitImages;
    private static Image scrollArrowImage;
    private static Image selectorImage;
    private static Image pitchImage;
    private static Image pentagonImage;
    private static Image sidePentagonImage;
    private static Image regionIcons;
    private static Image flagStrip;
    public static Image iconImage;
    public static Image[] teamFlagImages;
    private static Image formationPitchImage;
    private static Image tournamentTypeImage;
    private static Image trophyImage;
    private static Image trophyStrip;
    private static Image playerMarkerImage;
    private static Image softKeyImage;
    private static InputStream resourceStream;
    private static int streamPos;
    public static byte[] dataBlock;
    public static byte[] dataBlock2;
    public static int[] crcTable;
    private static RecordStore recordStore;
    private static int rewardFlags;
    private static byte setupState;
    private static short unlockMask;
    private static int[][] galleryRanges;
    private static byte saveFlags;
    public static byte difficulty;
    private static int cupSaveSize;
    private static int lgSaveSize;
    private static int scSaveSize;
    private static int uefaSaveSize;
    private static String messageText;
    private static int[] listOffsets;
    public static int competitionId;
    private static final int[] regionCells;
    private static final int[] positionColors;
    private static final int[] columnHeaders;
    public static int challengeIndex;
    private static byte unlockedChallenge;
    public static int challengeIntro;
    static int challengeEndMinute;
    private static int challengeGoal;
    private static String challengeText;
    private static boolean challengeWon;
    private static int[] textLayout;
    public static String[] texts;
    private static String[] descriptions;
    private static String[] descTable;
    private static Animation fontRenderer;
    public static Animation smallFont;
    public static Animation titleFont;
    private static byte[] charIndexMap;
    public static final byte[] smallFontMap;
    public static final byte[] titleFontMap;
    public static int fontHeight;
    private static int cursorX;
    private static int playerTeam;
    public static int playerMatch;
    private static int currentRound;
    private static int roundLimit;
    private static int groupRounds;
    private static int[] teamInfo;
    private static int teamCount;
    private static int extraTeams;
    private static int totalTeams;
    private static short[] teamStats;
    private static byte[] teamOrder;
    public static byte[] fixtures;
    private static byte[] matchResults;
    private static int matchCount;
    private static byte formatFlags;
    private static boolean competitionOver;
    private static int bracketDepth;
    private static byte[] headToHeadStats;
    private static int[] otherDivision;
    private static boolean topDivision;
    private static boolean divisionChange;
    private static int[] playerRecords;
    public static int bandTimer;
    private static int bandHeight;
    public static String currentTitle;
    public static int bandTextId;
    private static int bandMode;
    private static int backgroundColor;
    private static int itemCount;
    private static boolean compactMenu;
    private static short[] currentMenu;
    private static byte[] rowIndents;
    private static String[] pageLabels;
    private static int listTop;
    private static int selectedIndex;
    private static int previousSelection;
    private static boolean goalScored;
    private static long stateStack;
    private static int previousState;
    public static int currentState;
    private static int nextState;
    private static int animFrame;
    private static String statusText;
    public static short modeBit;
    public static short tutorialStage;
    private static int loadingStep;
    private static int pageIndex;
    private static String[] entryNames;
    private static int[] entryData;
    private static int entryCount;
    public static int currentTeam;
    private static int squadBase;
    public static int otherSlot;
    private static int[] slotIds;
    private static int[] regionIds;
    public static int[][] slotData;
    private static String[] slotNames;
    private static int gridRows;
    private static int gridCells;
    private static int gridLeft;
    private static int gridCellMask;
    private static int gridCols;
    private static int[] kitChoice;
    private static int kitCursor;
    private static int firstVisible;
    private static int lastVisible;
    private static int highlightColor;
    private static int chosenMember;
    public static int pendingSwaps;
    public static byte[] formationDigits;
    public static byte[] formationVariants;
    public static byte[] formationBytes;
    private static int[][] teamFormations;
    private static int actionState;
    private static int headerY;
    private static int lowerHeaderY;
    private static int timerTicks;
    private static long deadline;
    private static int titleId;
    private static int textBoxHeight;
    public static int breakTitleId;
    public static int continueLabelId;
    public static int rightSoftKey;
    public static int leftSoftKey;
    public static Command[] players;
    private static int[] recordTable;
    private static int newRecordRow;
    private static int seriesRound;
    private static int seriesPosition;
    private static int seriesScore;
    private static short savedSparePoints;
    private static short sparePoints;
    private static short statBudget;
    private static int[] memberStats;
    private static String[] memberNames;
    private static char[] nameCharset;
    private static byte[] nameBuffer;
    private static byte[] editedStats;
    public static int tickCount;
    private static int frameLimit;
    private static long lastFrameTime;
    public static int dirtyFlags;
    private static int gameWidth;
    private static int gameHeight;
    private static int lineSpacing;
    private static int cornerY;
    private static int startX;
    private static int highlightTop;
    private static int highlightBottom;

    static {
        pairOffsets = new byte[]{0, 9, 15};
        fixtureSeeds = new byte[]{1, 2, 3, 0, 0, 1, 2, 3, 2, 0, 1, 3, 0, 2, 3, 1, 2, 1, 0, 3, 1, 0, 3, 2};
        visibleRows = 8;
        // baseY = 88 − (8·12 / 2) = 40, and bannerTop = 43.
        bannerTop = (baseY = 88 - (visibleRows * 12 >> 1)) + 3;
        statChartLayout = new int[][]{{49, 0, -18, 0, -1, 0, -15, 0, -1}, {54, 18, -4, 7, -5, 15, -3, 5, -1},
                {50, 10, 17, 12, 1, 8, 14, 6, 8}, {52, -10, 17, -12, 1, -8, 14, -6, 8},
                {53, -18, -4, -7, -5, -15, -3, -5, -1}};
        // demoLabelY = 40 − 7 − 12 = 21, and labelY = 27.
        labelY = (demoLabelY = baseY - 7 - 12) + 6;
        fadeColor = new int[]{156, 0, 16};
        loadingBarHeight = (loadingBarColors = new int[]{13421772, 15658734, 7829367, 11184810}).length;
        // loadingBarHeight is the palette size, 4, so loadingPanelHeight = 6 and loadingTextY = 109.
        loadingPanelHeight = 1 + loadingBarHeight + 1;
        loadingTextY = 93 + loadingPanelHeight + 10;
        tableTop = baseY;
        defaultRecordTimes = new int[]{220, 398, 572, 830, 1170};
        timeRecordNames = new String[]{"Kato", "Lumo", "Brisk", "Tavi", "Orrin"};
        defaultRecordPoints = new int[]{21499, 15420, 13602, 10513, 8250};
        pointRecordNames = new String[]{"Pell", "Quin", "Rasmo", "Selby", "Tork"};
        controlHelpTexts = new int[]{178, 178, 186, 186, 184, 183, 173, 173, 175, 174, 179, 179, 170, 170, 189, 171, 171, 302, 185,
                302, 170, 170, 188, 171, 187, 302, 177, 302, 190, 190, 176, 172, 172, 172, 182, 181};
        infoHelpTexts = new int[]{226, 1, 227, 3, 230, 3};
        modeHelpTexts = new int[]{209, 1, 210, 1, 211, 1, 212, 1, 213, 1, 214, 1, 215, 1, 216, 1, 217, 2, 219, 1, 220, 2, 222, 2,
                224, 1};
        // aboutRows holds 54 values read as pairs, so ABOUT_ROW_COUNT is 27.
        ABOUT_ROW_COUNT = (aboutRows = new int[]{-1, 0, 430, 0, 22, 0, 23, 0, 25, 1, 0, 1, 1, 1, 2, 2, 3, 2, 4, 3, 5, 3, 6, 4, 7, 4, 8, 4, 9,
                4, 10, 4, 11, 5, 12, 5, 13, 5, 14, 5, 15, 6, 16, 6, 17, 6, 18, 6, 19, 7, 20, 7, 21, 7}).length >> 1;
        promptTop = baseY;
        menuItems = new short[]{160, -1, 384, 344, -1, 96, 144, -1, 120, 145, -1, 2488, 57, -1, 144, 150, -1, 4760, 306, -1,
                224, 169, -1, 256, 162, -1, 400, 0, -1, 368, 124, -1, 416, 248, -1, 2, 249, -1, 0, 142, 273, 1, 104,
                105, 33, 83, 84, 161, 431, 432, 161, 126, 248, 193, 348, 349, 225, 363, 365, 257, 310, -1, 112, 48, -1,
                720, 47, -1, 736, 268, -1, 80, 147, -1, 16824, 146, -1, 18872, 148, -1, 20920, 149, -1, 22968, 297, -1,
                432, 265, -1, 0, 293, -1, 684, 250, -1, 2716, 251, -1, 12972, 252, -1, 15020, 253, -1, 17068, 254, -1,
                19116, 55, -1, 2716, 293, -1, 528, 55, -1, 544, 95, -1, 4780, 94, -1, 6828, 427, -1, 8860, 428, -1,
                10908, 89, -1, 12972, 90, -1, 15020, 91, -1, 17068, 92, -1, 19116, 300, -1, 624, 335, -1, 512, 152, -1,
                10904, 153, -1, 15000, 305, -1, 321, 225, 246, 289, 235, 246, 129, 239, -1, 976, 267, -1, 928, 123, -1,
                944, 143, -1, 272, 83, -1, 304, 236, -1, 288, 144, -1, 320, 191, -1, 352, 233, -1, 336, 331, -1, 2, 328,
                -1, 1024, 127, -1, 752, 346, -1, 2, 268, -1, 816, 41, -1, 1200, 269, -1, 784, 165, -1, 800, 311, -1,
                112, 320, -1, 704, 397, -1, 208, 364, -1, 656, 301, -1, 592, 257, -1, 592, 271, -1, 832, -1, -1, 0, 240,
                -1, 8198, 84, -1, 20500, 85, -1, 20500, 247, -1, 12356, 246, -1, 12356, 347, 246, 97, 10, -1, 1072, 154,
                -1, -19816, 337, -1, 1088, 141, -1, 1216, 30, -1, 1168, 12, -1, -31584, 157, -1, 0, 155, -1, 25832, 322,
                -1, 1264, 155, -1, 1264, 300, -1, 1312, 111, -1, 353, 121, -1, 385, 113, -1, 417, 118, -1, 449, 120, -1,
                481, 114, -1, 513, 116, -1, 1296, 119, -1, 0, 157, -1, 2, -1, -1, -32768, -1, -1, 688, 155, -1, 1248,
                372, -1, 1328, 151, -1, 8408, 156, -1, 7496, -1, -1, 1360};
        demoLockedItems = new int[]{2, 24, 25, 26, 27, 5, 109, 13, 17, 18, 49, 50, 88, 56, 110, 92, 86, 90, 89};
        settingValues = new int[]{1, 3, 0, 3, 0, 6, 0, 2, 0, 2, 0, 2, 1, 2, 0, 5, 0, 2, 1, 2, 1, 12, 0, 16, 0, 16, 0, 16, 0, 16,
                0, 16, 0, 16};
        // Rows starting with -1 carry a value taken from another table in their second entry. For
        // example, settingValues[5] is 6 here, and the modeHelpTexts pairs give 13. Changing those tables
        // changes these rows.
        menus = new short[][]{{-1, (short) settingValues[5], 79}, {80, 81}, {83, 82}, {1, 27, 108, 55, 6, 7, 10},
                {0, 1, 27, 108, 55, 6, 7, 10}, {1, 27, 8, 108, 55, 6, 7, 10}, {0, 1, 27, 8, 108, 55, 6, 7, 10},
                {2, 3, 4, 110, 92, 85}, {25, 24, 26}, {13, 14, 15, 17, 18}, {13, 14, 15, 19}, {20, 21, 22, 23},
                {14, 15, 51, 52}, {15}, {14, 15}, {13, 14, 84, 53, 15, 54, 56}, {11, 12},
                {63, 64, 65, 87, 6, 7, 67, 10}, {63, 6, 67, 10}, {63, 66, 6, 67, 10}, {63, 6, 67, 10},
                {63, 64, 91, 87, 6, 7, 68, 67, 10}, {63, 64, 65, 6, 7, 68, 67, 10}, {84, 53, 15}, {51, 52, 84, 53, 15},
                {84, 15}, {21, 22}, {63, 65, 69, 70, 67, 10}, {0, 63, 65, 69, 70, 67, 10}, {71, 69, 70, 23},
                {72, 74, 69, 70, 23}, {72, 74, 23}, {28, 29}, {37, 38}, {30, 38}, {30, 36}, {41, 42}, {39, 40},
                {43, 44, 45, 46}, {31, 32, 33, 34, 35}, {47, 48}, {76, 48, 23}, {75, 76, 48, 23}, {49, 50, 86},
                {73, 74, 89, 23}, {57, 58, 59, 9}, {57, 58, 59}, {-1, (short) (modeHelpTexts.length >> 1), 60}, {-1, 18, 61},
                {-1, (short) (infoHelpTexts.length >> 1), 62}, {88, 89, 90}, {-1, 4, 93}, {94, 95},
                {96, 97, 98, 99, 100, 101, 103, 102, 104}, {-1, 8, 105}, {72, 107, 69, 70, 23}, {107, 69, 70, 23},
                {5, 109}, {-1, 5, 105}};
        trophyTitleIds = new int[]{95, 94, 89, 90, 91, 92, 427, 428, 255, 250, 251, 252, 253, 254, 360, 358};
        keyState = new int[10];
        teamFlagImages = new Image[2];
        galleryRanges = new int[][]{{10376, 926}, {11302, 1088}, {12390, 1161}, {12390, 1161}, {12390, 1161}, {12390, 1161},
                {8253, 851}, {9104, 1272}, {4463, 1270}, {3023, 1440}, {6785, 1468}, {5733, 1052}, {5733, 1052},
                {5733, 1052}, {16646, 1251}, {17897, 1535}};
        competitionId = -1;
        regionCells = new int[]{0, 292, 1, 252, 2, 251, 3, 254, 4, 253, 5, 56};
        positionColors = new int[]{15654161, 3394781, 1162086, 16720435};
        columnHeaders = new int[]{263, 264, 258, 262, 261, 259, 260};
        smallFontMap = new byte[256];
        titleFontMap = new byte[256];
        previousState = -1;
        currentState = -1;
        nextState = -1;
        slotIds = new int[2];
        regionIds = new int[2];
        slotData = new int[2][];
        slotNames = new String[4];
        kitChoice = new int[2];
        chosenMember = -1;
        teamFormations = new int[2][];
    }

    private static void latchKeys() {
        // Slot 3 is copied to slot 4 and slot 0 to slot 9.
        keyState[4] = keyState[3];
        keyState[9] = keyState[0];
    }

    public static final void clearFlagSlot() {
        keyState[2] = 0;
    }

    // Maps a key code to its bit in the input mask.
    private static final int keyToMask(int key) {
        // Keys -11, -8 and -7 share bit 64, so releasing any one of them clears the bit even while
        // another is held. Digits 0 to 9 map to 128 shifted by the digit. Unknown keys give 0 and
        // leave the mask unchanged.
        switch (key) {
            case -11:
                return 64;
            case -8:
                return 64;
            case -7:
                return 64;
            case -6:
                return 32;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 131072;
            case 42:
                return 262144;
            case 48:
                return 128;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    public final void keyPressed(int key) {
        keysDown |= keyToMask(key);
    }

    public final void keyReleased(int key) {
        keysDown &= ~keyToMask(key);
    }

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        String demoModeProperty;
        // Demo mode needs both ms-demoMode and ms-demoUrl. Mode 2 keeps the URL, mode 1 drops it,
        // and any other value leaves demoMode false while demoLinkUrl still holds the URL.
        if ((demoModeProperty = midlet.getAppProperty("ms-demoMode")) != null
                && (demoLinkUrl = midlet.getAppProperty("ms-demoUrl")) != null) {
            try {
                int mode;
                if ((mode = Integer.parseInt(demoModeProperty)) == 2) {
                    demoMode = true;
                } else if (mode == 1) {
                    demoMode = true;
                    demoLinkUrl = null;
                }
                String demoTypeProperty;
                // demoType becomes 1 only for the exact value 1.
                if ((demoTypeProperty = midlet.getAppProperty("C2M-Demo-Type")) != null && Byte.parseByte(demoTypeProperty) == 1) {
                    demoType = 1;
                }
            } catch (Throwable e) {
            }
        }
        if (demoMode) {
            int length = demoLockedItems.length;
            while (length-- > 0) {
                setItemLocked(demoLockedItems[length], true);
            }
            switch (demoType) {
                case 0:
                    setItemTarget(3, 77);
                    break;
                case 1:
                    menus[29][0] = 0;
                    settingValues[0] = 0;
                    break;
                default:
                    break;
            }
        }
        // demoLockedItems is released after use. A second construction with demoMode set would then
        // fail on the null array, so this runs once per class load.
        demoLockedItems = null;
        String upSellProperty;
        // The same two-property rule as demo mode applies: mode 2 keeps upSellLinkUrl, and mode 1
        // drops it.
        if ((upSellProperty = midlet.getAppProperty("ms-upSell")) != null
                && (upSellLinkUrl = midlet.getAppProperty("ms-upSellUrl")) != null) {
            try {
                int upSellMode;
                if ((upSellMode = Integer.parseInt(upSellProperty)) == 2) {
                    upSellEnabled = true;
                } else if (upSellMode == 1) {
                    upSellEnabled = true;
                    upSellLinkUrl = null;
                }
            } catch (Throwable e) {
            }
        }
        keysDown = 0;
        keyState[0] = 0;
        keyState[1] = 0;
        keyState[2] = 0;
        // Slot 3 starts with all bits set (~0 is -1). All other slots start at 0.
        keyState[3] = ~keyState[0];
        keyState[4] = 0;
        keyState[5] = 0;
        keyState[6] = 0;
        keyState[7] = 0;
        keyState[8] = 0;
        keyState[9] = 0;
        frameLimit = 18;
        setState(66);
        setFullScreenMode(true);
    }

    // Skips forward to the given position in the open resource and reads count bytes.
    public static final byte[] readBytes(int position, int count) {
        try {
            // skip is relative, so streamPos tracks the absolute stream position. Reads must come
            // in increasing position order. For example, from position 100, readBytes(250, 10)
            // skips 150, reads 10 bytes and leaves streamPos at 260. A buffered stream may skip
            // less than asked, so it skips again until it is there.
            while (streamPos < position) {
                streamPos = (int) (streamPos + resourceStream.skip(position - streamPos));
            }
        } catch (Throwable e) {
        }
        byte[] bytes = new byte[count];
        int read = 0;
        // This loops until exactly count bytes have been read, since one read may return fewer.
        while (read != count) {
            try {
                read += resourceStream.read(bytes, read, count - read);
            } catch (Throwable e) {
            }
        }
        streamPos += count;
        return bytes;
    }

    public static final void loadBlock(int position, int count) {
        // The old array is unreferenced before the new one is allocated, so both are never held at
        // once.
        dataBlock = null;
        dataBlock = readBytes(position, count);
    }

    private static void loadSecondBlock(int position, int count) {
        dataBlock2 = null;
        dataBlock2 = readBytes(position, count);
    }

    public static final void releaseBuffers() {
        closeStream();
        dataBlock = null;
        dataBlock2 = null;
        crcTable = null;
    }

    public static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
        }
        resourceStream = null;
    }

    public static final Image createImageFromBlock(int offset, int length) {
        // This reads from dataBlock, so loadBlock must have run and offset + length must lie
        // within it.
        return Image.createImage(dataBlock, offset, length);
    }

    public static final void openResource(String name) {
        resourceStream = Navigator.instance.getClass().getResourceAsStream(name);
        // A fresh stream starts at position 0.
        streamPos = 0;
    }

    // Builds the player objects of one team, or of both teams when bothTeams is set.
    private static final void buildPlayers(boolean bothTeams) {
        // Players of the current team sit at indexes squadBase to squadBase + 15. With bothTeams
        // false only 16 players are built, so currentTeam must be 0 in that case.
        squadBase = 16 * currentTeam;
        slotData[0][2] |= 4096;
        if (bothTeams) {
            slotData[1][2] |= 4096;
        }
        openResource("/o");
        loadBlock(0, 23292);
        closeStream();
        int count = 16;
        if (bothTeams) {
            count = 32;
        }
        int[] values = new int[count];
        int base = 0;
        int pos = 0;
        for (int k = 0; k < count; k++) {
            // The tables of the two teams are read in turn: entries 0 to 15 come from slot 0 and
            // entries 16 to 31 from slot 1.
            if (k == 0) {
                pos = 0;
                base = slotData[0][0] + 116;
            } else if (k == 16) {
                pos = 0;
                base = slotData[1][0] + 116;
            }
            // Each entry is a 16-bit big-endian pointer into the "/p" block, read two bytes at a
            // time from slotData[side][0] + 116. For example, bytes 0x01 0x2C give 300. pos
            // restarts at 0 for the second team's table.
            values[k] = (dataBlock[base + pos++] & 0xff) << 8 | dataBlock[base + pos++] & 0xff;
        }
        // dataBlock is dropped before "/p" is loaded, so the two blocks are never held at once.
        // values keeps everything still needed from "/o".
        releaseBuffers();
        players = new Command[count];
        int side = 0;
        int baseOffset = 0;
        openResource("/p");
        loadBlock(0, 32766);
        closeStream();
        for (int index = 0; index < count; index++) {
            // Indexes from 16 on belong to the second team: side 1 and baseOffset 11.
            if (index == 16) {
                side = 1;
                baseOffset = 11;
            }
            // index & 15 gives each team's players the numbers 0 to 15 again.
            players[index] = new Command(index & 15);
            Command command = players[index];
            int pointer = values[index];
            command.side = side;
            command.playersIndex = index;
            command.baseOffset = baseOffset;
            int bits;
            // For the current team, memberStats overrides the stored 24-bit value. pointer still
            // skips those 3 bytes so the fields after them stay aligned.
            if (modeBit == 4096 && index >= squadBase && index < squadBase + 16) {
                bits = memberStats[index - squadBase];
                pointer += 3;
            } else {
                // This is a 24-bit big-endian value holding six 4-bit skills.
                bits = (dataBlock[pointer++] & 0xff) << 16 | (dataBlock[pointer++] & 0xff) << 8 | dataBlock[pointer++] & 0xff;
            }
            int bit = 6;
            while (bit-- > 0) {
                // Nibble n goes to skills[n], so the lowest nibble lands in skills[0]. For example,
                // 0x123456 gives skills[0]=6, skills[1]=5 and so on up to skills[5]=1.
                command.skills[bit] = (byte) (bits >> (bit << 2) & 15);
            }
            // The high nibble becomes a single-bit mask and the low nibble the level. For example,
            // 0x3A gives mask 8 and level 10.
            command.positionMask = 1 << ((dataBlock[pointer] & 240) >> 4);
            command.level = dataBlock[pointer++] & 15;
            command.extraPositions = dataBlock[pointer++];
            try {
                // The two-byte length prefix is added back because readUTF reads the prefix as
                // well. For example, prefix 0x0005 makes length 7.
                int length = ((dataBlock[pointer] & 255) << 8 | dataBlock[pointer + 1] & 255) + 2;
                // A custom name is used only when one exists for that slot; otherwise the stored
                // UTF string is read.
                if (modeBit == 4096 && index >= squadBase && index < squadBase + 16 && memberNames[index - squadBase] != null) {
                    command.playerName = memberNames[index - squadBase];
                } else {
                    // A malformed string is swallowed here and leaves playerName as it was.
                    command.playerName = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(dataBlock, pointer, length)));
                }
            } catch (Throwable e) {
            }
        }
        releaseBuffers();
    }

    // Applies stored player states and replaces flagged starters with fitting bench players.
    private static final void arrangeFormation() {
        Command.buffer = new byte[44];
        buildPlayers(true);
        // When modeBit is 32, stored states and replacements are skipped entirely.
        if (modeBit != 32) {
            if (playerRecords != null) {
                int team = teamInfo[playerTeam * 3];
                int length = playerRecords.length;
                while (length-- > 0) {
                    int entry;
                    byte flags;
                    // Entry layout: bits 0 to 3 hold the code, bits 4 to 19 the team, and bits 20
                    // to 22 the flags. For example, 0x3000A5 is team 10, flags 3, code 5. Entries
                    // whose flags are zero are ignored.
                    if (((entry = playerRecords[length]) & 0xffff0) >> 4 == team && (flags = (byte) ((entry & 7340032) >> 20)) != 0) {
                        int code = entry & 15;
                        int slot = 16;
                        while (slot-- > 0) {
                            Command command = players[squadBase + slot];
                            // Only the first player of the team with a matching code, counting
                            // down from slot 15, takes the flags.
                            if (code != command.code) {
                                continue;
                            }
                            command.cardState = flags;
                            // A player is marked unavailable only when flags has bit 4 set or both
                            // low bits set.
                            if ((flags & 4) != 4 && (flags & 3) != 3) {
                                break;
                            }
                            command.unavailable = true;
                            break;
                        }
                    }
                }
            }
            int shape = formationIndex(slotData[currentTeam][2]);
            // formationBytes holds 32 bytes per shape. For slot s ≥ 1, byte tableBase + 3s − 1
            // gives the bit to match. For example, shape 2 and slot 4 read byte 75.
            int tableBase = shape << 5;
            for (int slot = 0; slot < 11; slot++) {
                if (players[squadBase + slot].unavailable) {
                    int mask = 0;
                    // The search widens in three stages: first the exact bit, then its group (bits
                    // 6–7, bits 3–5, or otherwise bits 1–2), then any bench player. Slot 0 always
                    // starts from bit 0, and if that fails it widens to the bits 1–2 group.
                    for (int stage = 0; stage < 3; stage++) {
                        if (stage == 0) {
                            if (slot == 0) {
                                mask = 1;
                            } else {
                                mask = 1 << formationBytes[tableBase + slot * 3 - 1];
                            }
                        } else if (stage == 1) {
                            if ((mask & 192) != 0) {
                                mask = 192;
                            } else if ((mask & 56) != 0) {
                                mask = 56;
                            } else {
                                mask = 6;
                            }
                        } else {
                            mask = -1;
                        }
                        // Only bench slots 11 to 15 that are not themselves unavailable are
                        // considered. The first one that fits is swapped in, and setting stage to
                        // 3 ends the search for this slot.
                        for (int other = 11; other < 16; other++) {
                            Command candidate;
                            if ((candidate = players[squadBase + other]).unavailable || (candidate.positionMask & mask) == 0) {
                                continue;
                            }
                            swapPlayers(squadBase + slot, squadBase + other);
                            stage = 3;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a data block and creates an image from it.
     */
    public static final Image loadImage(int offset, int size) {
        loadBlock(offset, size);
        return createImageFromBlock(0, size);
    }

    /**
     * Copies a chunk into the PNG buffer and writes its CRC after it.
     */
    private static Image buildPngImage(int dataOffset, int headerOffset,int length) {
        System.arraycopy(dataBlock2, headerOffset,
            dataBlock, dataOffset, length);
        int end = dataOffset + length;
        // The 256-entry table is built only on the first call and reused afterwards.
        if (null == crcTable) {
            crcTable = new int[256];
            for (int n = 0; n != 256; n++) {
                int c = n;
                int k;
                for (k = 8; 0 != k; k--) {
                    if (0 == (c&1)) {
                        c >>>= 1;
                    } else {
                        c = 0xedb88320 ^ (c >>> 1);
                    }
                }
                crcTable[n] = c;
            }
        }
        int crc = 0xffffffff;
        // This is the standard CRC-32 that PNG uses: start at all ones, run the table over the
        // covered bytes, invert, then store the result big-endian in the four bytes after end.
        // Only bytes from 37 up to end are covered, so anything placed before 37 is outside the
        // checksum.
        for (int pos = 37; pos != end; pos++) {
        crc = crcTable[((crc ^ dataBlock[pos]) & 255)] ^ (crc >>> 8);
        }
        crc = ~crc;
        dataBlock[end] = (byte) (crc >> 24);
        dataBlock[end + 1] = (byte) (crc >> 16);
        dataBlock[end + 2] = (byte) (crc >> 8);
        dataBlock[end + 3] = (byte) crc;
        return createImageFromBlock(0, dataBlock.length);
    }

    /**
     * Loads a record store with the given name, creating default data when it is empty.
     */
    private static final byte[] loadRecord(String recordName) {
        byte[] buffer;
        if (recordName.equals("fkcp")) {
            buffer = new byte[9];
        } else if (recordName.equals("fgc")) {
            buffer = new byte[25];
        } else if (recordName.equals("fkc")) {
            buffer = new byte[25];
        } else if (recordName.equals("cnf")) {
            buffer = new byte[21];
        } else if (recordName.equals("cup")) {
            buffer = new byte[cupSaveSize];
        } else if (recordName.equals("sc")) {
            buffer = new byte[scSaveSize];
        } else if (recordName.equals("lg")) {
            buffer = new byte[lgSaveSize];
        } else if (recordName.equals("uefa")) {
            buffer = new byte[uefaSaveSize];
        } else {
            buffer = new byte[262];
        }
        try {
            // Only record 1 is ever read. If getRecord or openRecordStore throws, the error is
            // swallowed and the buffer of the size chosen above is returned.
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() > 0) {
                store.getRecord(1, buffer, 0);
            } else {
                if (recordName.equals("fgc")) {
                    buffer = buildDefaultRecords(true);
                    saveRecord("fgc",
                        buffer, 25);
                } else if (recordName.equals("fkc")) {
                    buffer = buildDefaultRecords(false);
                    saveRecord("fkc",
                        buffer, 25);
                } else {
                    // Only the settings store starts from the header; the others start zeroed.
                    if (recordName.equals("cnf")) {
                        buffer = buildSettingsRecord();
                    }
                    saveRecord(recordName,
                        buffer, buffer.length);
                }
            }
            store.closeRecordStore();
        } catch (Throwable ex) {
        }
        return buffer;
    }

    private static final void saveRecord(String recordName, byte[] buffer,int length) {
        try {
            recordStore = RecordStore.openRecordStore(recordName,true);
            // Record 1 is overwritten if it exists; otherwise the first added record takes its
            // place.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, buffer,
                    0, length);
            } else {
                recordStore.addRecord(buffer, 0, length);
            }
            recordStore.closeRecordStore();
        } catch (Throwable ex) {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }

    private static final void loadSlotEntry(int slot, int dataOffset) {
        slotData[slot] = new int[5];
        slotData[slot][0] = dataOffset;
        slotData[slot][1] = 255&dataBlock[dataOffset];
        // An entry record is laid out as a byte at +0, a byte at +112 scaled by 64 (3 becomes
        // 192), a 3-byte big-endian value at +113..+115, a byte at +148, and then two
        // length-prefixed strings from +149.
        slotData[slot][2] = (255&dataBlock[dataOffset + 112]) << 6;
        slotData[slot][3] = ((255&dataBlock[dataOffset + 113])
            << 16) | ((255&dataBlock[dataOffset + 113 + 1]) << 8)| (255&dataBlock[dataOffset + 113 + 2]);
        slotData[slot][4] = 255&dataBlock[dataOffset + 148];
        try {
            int blockOffset = dataOffset + 149;
            int strLen = ((255&dataBlock[blockOffset]) << 8) | (255&dataBlock[blockOffset + 1]);
            // readUTF reads the 2-byte length itself, so the stream window is strLen + 2 bytes. A
            // length prefix of 0x00 0x05 gives a 7-byte window. On failure the label keeps its
            // previous value.
            slotNames[slot << 1] = DataInputStream
                .readUTF(new DataInputStream(
                    new ByteArrayInputStream(
                        dataBlock, blockOffset,
                        strLen + 2)));
            blockOffset += strLen + 2;
            strLen = ((255&dataBlock[blockOffset]) << 8)
                | (255&dataBlock[blockOffset + 1]);
            slotNames[(slot << 1) + 1] = DataInputStream
                .readUTF(new DataInputStream(
                    new ByteArrayInputStream(
                        dataBlock, blockOffset,strLen + 2)));
        } catch (Throwable ex) {
        }
    }

    private static final void loadTeamList(int teamListIndex){
        int dataOffset;
        String[] levelNames;
        int[] levelData;
        int blockOffset = 0;
        openResource("/m");
        loadBlock(1188, 919);
        closeStream();
        // The byte at offsets[teamListIndex] is the entry count, and it is also stored in entryCount.
        // It is followed by one 2-byte offset per entry into dataBlock2. Each entry takes two name
        // slots and five data ints, the same layout copySlot reads.
        levelNames = new String[(entryCount = 255&dataBlock[listOffsets[teamListIndex]]) << 1];
        levelData = new int[entryCount * 5];
        dataOffset = listOffsets[teamListIndex] + 1;
        int valueIndex = 0;
        int nameIndex = 0;
        openResource("/o");
        loadSecondBlock(0, 23292);
        closeStream();
        // The index block in dataBlock is still read after loadSecondBlock, so that call must
        // leave dataBlock intact.
        for (int n = 0; n < entryCount; n++) {

            blockOffset = (255&dataBlock[dataOffset++]) << 8;
            blockOffset |= 255&dataBlock[dataOffset++];
            levelData[valueIndex++] = blockOffset;
            levelData[valueIndex++] = 255&dataBlock2[blockOffset];
            levelData[valueIndex++] = (255&dataBlock2[blockOffset + 112]) << 6;
            levelData[valueIndex++] = ((255&dataBlock2[blockOffset + 113])
                << 16) | ((255&dataBlock2[blockOffset + 113 + 1]) << 8)| (255&dataBlock2[blockOffset + 113 + 2]);
            levelData[valueIndex++] = 255&dataBlock2[blockOffset + 148];
            try {
                blockOffset += 149;
                int strLen = ((255&dataBlock2[blockOffset]) << 8)| (255&dataBlock2[blockOffset + 1]);
                levelNames[nameIndex << 1] = DataInputStream
                    .readUTF(new DataInputStream(
                        new ByteArrayInputStream(dataBlock2,
                            blockOffset, strLen + 2)));
                blockOffset += strLen + 2;
                strLen = ((255&dataBlock2[blockOffset]) << 8)
                    | (255&dataBlock2[blockOffset + 1]);
                levelNames[(nameIndex << 1) + 1] = DataInputStream
                    .readUTF(new DataInputStream(new ByteArrayInputStream(dataBlock2, blockOffset,
                        strLen + 2)));
            } catch (Throwable ex) {
            }
            nameIndex++;
        }
        releaseBuffers();
        entryNames = levelNames;
        entryData = levelData;
    }

    private static final int readWordAt(int dataOffset, int index) {
        // The list starts with a count byte followed by big-endian 2-byte words. Index 3 therefore
        // reads from dataOffset + 7 and dataOffset + 8.
        int blockOffset = dataOffset + 1 + (index << 1);
        return (255&dataBlock[blockOffset++]) << 8 | 255&dataBlock[blockOffset];
    }

    private static final void loadResources() {
        descriptions = loadStringArray('x', 18);
        descTable = loadStringArray('y', 62);
        openResource("/m");
        loadBlock(0, 1188);
        closeStream();
        int offset = 0;
        listOffsets = new int[11];
        // The first 22 bytes hold 11 big-endian offsets, and the image fills the rest of the
        // 1188-byte block (22 + 1166). They must be parsed before releaseBuffers.
        for (int n = 0; n < 11; n++) {
            listOffsets[n] = (255&dataBlock[offset++]) << 8 | 255&dataBlock[offset++];
        }
        regionIcons = Image.createImage(dataBlock, 22, 1166);
        releaseBuffers();
        openResource("/n");
        flagStrip = loadImage(0, 14945);
        releaseBuffers();
        openResource("/k");
        pentagonImage = loadImage(2750, 184);
        if (demoMode) {
            demoLockImage = loadImage(2934, 89);
        }
        tournamentTypeImage = loadImage(15390, 1256);
        releaseBuffers();
    }

    /**
     * Loads menu images and optionally the extra menu images.
     */
    private static final void loadMenuImages(boolean reloadData) {
        if (reloadData) {
            loadFormations();
        }
        openResource("/l");
        bandCornerImage = loadImage(0, 111);
        if (reloadData) {
            formationPitchImage = loadImage(111, 149);
            playerMarkerImage = loadImage(260, 180);
            sidePentagonImage = loadImage(640, 171);
        }
        releaseBuffers();
    }

    private static final void reloadMenuResources(boolean force) {
        GameState.reset();
        loadMenuImages(force);
        if (force) {
            // The match loading dropped the flags, team grid and help images.
            loadResources();
            teamFormations[0] = buildFormationLayout(0);
            teamFormations[1] = buildFormationLayout(1);
        }
        // frameLimit is set to 18 whether or not the frame tables are rebuilt.
        frameLimit = 18;
    }

    /**
     * Picks two different entries at random when no slot is set and builds the slot images.
     */
    private static final void prepareMatchTeams() {
        if (players == null) {
            kitChoice[0] = 0;
            kitChoice[1] = 1;
            // A value of -1 marks an empty slot. Two entries are chosen and slot 0 is rebuilt only
            // in that case; slot 1 is rebuilt on every call.
            if (slotIds[0] == -1) {
                openResource("/m");
                loadBlock(1188, 919);
                int listIndex;
                if (BitReader.nextInt(2) == 0) {
                    listIndex = 0;
                } else {
                    listIndex = 6;
                }
                int listOffset = listOffsets[listIndex];
                int firstPick = BitReader.nextInt(255&dataBlock[listOffset]);
                int firstEntry = readWordAt(listOffset, firstPick);
                int entryTotal = 255&dataBlock[listOffset];
                int secondPick;
                // The second pick is drawn again until it differs from the first. This requires
                // the chosen list to hold at least two entries, or the loop never ends.
                do {
                    secondPick = BitReader.nextInt(entryTotal);
                } while (secondPick == firstPick);
                int secondEntry = readWordAt(listOffset, secondPick);
                releaseBuffers();
                openResource("/o");
                loadBlock(0, 23292);
                closeStream();
                loadSlotEntry(0, firstEntry);
                loadSlotEntry(1, secondEntry);
                int firstStart = firstEntry + 1;
                int secondStart = secondEntry + 1;
                int endOffset = secondStart + 33;
                int s1 = 0;
                int s2 = 0;
                // compare the first entry's 33 bytes with both 33-byte blocks of the second entry
                for (int val = 0; 33 != val; val++) {
                    int l1 = 255&dataBlock[firstStart + val];
                    s1 += BitReader.magnitude(l1 - (255&dataBlock[secondStart + val]));
                    s2 += BitReader.magnitude(l1- (255&dataBlock[endOffset + val]));
                }
                if (s2 < 2112 && s2 < s1) {
                    kitChoice[1] = 0;
                }
                releaseBuffers();
                buildSlotImage(0);
                settingValues[14] = BitReader.nextInt(settingValues[15]);
            }
            buildSlotImage(1);
            arrangeFormation();
        }
    }

    private static final void clearImages() {
        formationPitchImage = null;
        playerMarkerImage = null;
        sidePentagonImage = null;
        teamFormations[0] = null;
        teamFormations[1] = null;
    }

    private static final void releaseAll() {
        formationBytes = null;
        formationVariants = null;
        formationDigits = null;
        clearImages();
        GameState.setActive(true);
    }

    /**
     * Stops the game and reloads the shared resources.
     */
    public static final void resetGame(boolean reinitImages) {
        // The game is stopped and players cleared before the shared resources are reloaded.
        GameState.stop();
        players = null;
        loadResources();
        if(reinitImages) {
        loadMenuImages(true);
        }
    }

    private static final void clearSlotState() {
        players = null;
        slotIds[0] = -1;
        slotIds[1] = -1;
        slotData[0] = null;
        slotData[1] = null;
        teamFormations[0] = null;
        teamFormations[1] = null;
        teamFlagImages = null;
    }

    private static final void resetVariables() {
        settingValues[14] = 0;
        settingValues[12] = 1;
        // This test must come before modeBit is cleared further down, or it could never pass.
        if (modeBit == 4096
            && (rewardFlags & 1) == 0) {
            if (settingValues[2] == 3) {
                settingValues[2] = 1;
            }
        }
        currentTeam = 0;
        otherSlot = 1;
        tutorialStage = -1;
        modeBit = 0;
        competitionId = -1;
        entryData = null;
        entryNames = null;
        memberStats = null;
        memberNames = null;
        challengeText = null;
        slotIds[0] = -1;
        slotIds[1] = -1;
        regionIds[0] = -1;
        regionIds[1] = -1;
        teamFlagImages = null;
        kitImages = null;
        players = null;
        slotData[0] = null;
        slotData[1] = null;
        releaseCompetition();
    }

    /**
     * Updates selection state and applies actions for the active menu.
     */
    private static final void handleInput(boolean updateHint) {
        if (actionState == 1) {
            setState(-1);
            return;
        }
        if (selectedIndex >= itemCount) {
            return;
        }
        // Each script id owns three shorts in menuItems, and the third holds item flags. Value 2
        // marks an action item. Bits 4-10 give a 7-bit state (0-127). Bits 2-3 choose what bits
        // 11-14 update. Bit 15 (32768) makes navigation skip the item.
        short itemFlags = menuItems[(currentMenu[selectedIndex] * 3) + 2];
        if (actionState == 0) {
            if ((itemFlags & 2)!= 0) {
                if (66== currentMenu[selectedIndex]) {
                    GameState.restartStage();
                }
                actionState = 1;
                setState(-1);
            } else {
                setState((itemFlags >> 4) & 127);
            }
            switch (itemFlags & 12) {
            case 4:
                settingValues[(itemFlags >> 11)& 15] = selectedIndex;
                break;
            case 8:
                // The 4-bit field becomes a single bit. For example, a field of 8 gives 256, one
                // of the modeBit values compared in loadCompetitionImage and setCompetitionTitle.
                modeBit = (short) (1<< ((itemFlags >> 11) & 15));
                break;
            case 12:
                competitionId = (itemFlags >> 11)& 15;
                break;
            case 0:
            default:
                break;
            }
        } else {
            if ((keyState[4] & 33283) != 0) {
                previousSelection = selectedIndex;
                // The selection steps and wraps until it lands on an item without bit 15 set. At
                // least one item must be selectable, or this loop never ends.
                do {
                    if ((keyState[4]& 32770) != 0) {
                        selectedIndex = (selectedIndex + 1) % itemCount;
                    } else {
                        if (--selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }
                    }
                } while ((menuItems[(
                    currentMenu[selectedIndex] * 3)+ 2] & 32768) != 0);
                // An 80-px-tall screen shows 5 rows; any other height shows 8.
                if (currentState == 80) {
                    visibleRows = 5;
                } else {
                    visibleRows = 8;
                }
                // The scroll window follows the selection. For example, with 8 visible rows,
                // moving to index 10 below the window gives firstVisible 3 and lastVisible 11.
                if (itemCount > visibleRows) {
                    if (selectedIndex < firstVisible) {
                        firstVisible = selectedIndex;
                        dirtyFlags |= 32;
                    } else {
                        if (selectedIndex >= lastVisible) {
                            firstVisible = selectedIndex - visibleRows + 1;
                            dirtyFlags |= 32;

                        }
                    }
                    lastVisible = firstVisible + visibleRows;
                }
            } else {
                if ((itemFlags & 3) == 1) {
                    if ((keyState[4] & 10252) != 0) {
                        int item = (itemFlags >> 4) & 127;
                        // settingValues[item + 1] holds the number of choices for settingValues[item], and
                        // the value wraps within it. With a max of 3, stepping up from 2 gives 0
                        // and stepping down from 0 gives 2. The max must be above zero.
                        int value = settingValues[item];
                        int max = settingValues[item + 1];
                        if ((keyState[4] & 8200) != 0) {
                            value = (value + 1) % max;
                        } else {
                            if (--value < 0) {
                                value = max - 1;
                            }
                        }
                        settingValues[item] = value;
                        if (item == 6) {
                            if (value == 1) {
                                Navigator.play(0, false);
                            } else {
                                Navigator.stop();
                            }
                        }
                    }
                }
            }
        }
        if (updateHint) {
            if ((menuItems[(currentMenu[selectedIndex] * 3) + 2]
                & 3) != 1) {
                leftSoftKey = 299;
            } else {
                leftSoftKey = -1;
            }
        }
    }

    /**
     * Moves the page index on left/right input; returns whether it moved.
     */
    private static final boolean turnPage(int pageSize) {
        if ((keyState[4] & 10252) != 0) {
            if ((keyState[4] & 8200) != 0) {
                // The index wraps in both directions. The method returns true whenever a
                // left/right key is down, even when pageSize is 1 and the index cannot change.
                if (++pageIndex == pageSize) {
                    pageIndex = 0;
                }
            } else {
                if (--pageIndex< 0) {
                    pageIndex = pageSize - 1;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Prepares a paged list display, highlighting the active selection.
     */
    private static final void setupList(int pageRows, int rowItemId) {
        int len;
        int pageStart;
        // len is the number of entries that come before this page. Rows past len get script 105,
        // and the row at len is indented and selected. For example, 8 rows, page 1 and currentRound
        // 11 give len 3. A negative len sets selectedIndex to itemCount, which handleInput treats
        // as no selection.
        pageStart = pageIndex * pageRows;
        len = currentRound - pageStart;
        selectedIndex = 0;
        for (int n = 0; n < pageRows; n++) {
            rowIndents[n] = 0;
            if (n > len) {
                currentMenu[n] = 105;
            } else {
                if (n == len) {
                    selectedIndex = n;
                    rowIndents[selectedIndex] = 20;
                }
                currentMenu[n] = (short) rowItemId;
            }
            // Names are read for every row, including rows past len, so entryNames must reach
            // pageIndex * pageRows + pageRows.
            pageLabels[n] = entryNames[pageStart + n];
        }
        if (len < 0) {
            selectedIndex = itemCount;
        } else {
            if (len >= pageRows) {
                selectedIndex = 0;
                rowIndents[selectedIndex] = 20;
            }
        }
        if (currentState == 80) {
            visibleRows = 5;
        } else {
            visibleRows = 8;
        }
        if (pageRows > visibleRows) {
            if (selectedIndex < visibleRows || selectedIndex >= itemCount) {
                firstVisible = 0;
            } else {
                firstVisible = selectedIndex - visibleRows + 1;
            }
            lastVisible = firstVisible + visibleRows;
        }
        leftSoftKey = -1;
    }

    private static final void drawPanel(int tableRows, int top) {
        int tableHeight,columnX;
        // Rows are 24 px tall. The seven value columns are 20 px wide and start at x 80, so they
        // end at x 220.
        tableHeight = tableRows * 24;
        drawButton(0, 0, top, 220, 10, false);
        graphics.setColor(2236962);
        graphics.fillRect(0, top + 12, 220, tableHeight);
        graphics.setColor(13369361);
        graphics.fillRect(0, top + 12, 220, 1);
        // With bit 0 of formatFlags set, the counter stops at roundLimit once currentRound reaches it;
        // otherwise it shows currentRound + 1.
        if ((formatFlags& 1) != 0&& currentRound >= roundLimit) {
            drawText(new StringBuffer()
                .append(texts[99]).append(' ').append(String.valueOf(roundLimit))
                .toString(), 2, top + 6, 6);
        } else {
            drawText(new StringBuffer().append(texts[99])
                .append(' ').append(String.valueOf(1+ currentRound))
                .toString(), 2, top + 6, 6);
        }
        columnX = 80;
        for (int n = 0; n < 7; n++) {
            drawText(texts[columnHeaders[n]], columnX + 10,top + 6, 3);
            if ((n & 1) != 0) {
                graphics.setColor(7829367);
            } else {
                graphics.setColor(13421772);
            }
            graphics.fillRect(columnX, top + 13, 20, tableHeight);
            columnX += 20;
        }
        top = top + 13;
        for (int n = 0; n < tableRows; n++) {
            String rankText;
            int p = n + firstVisible;
            // With bit 0 set, positions cycle through 1 to 4 instead of counting up.
            if ((formatFlags& 1) != 0) {
                rankText = String.valueOf(((n
                    + firstVisible) & 3)+ 1);
            } else {
                rankText = String.valueOf((n + firstVisible + 1));
            }
            drawText(new StringBuffer().append(rankText)
                .append('.').toString(), 36, top + 14, 40);
            drawTeamFlag(37, top + 1,teamInfo[(teamOrder[p]* 3) + 1], 0);
            drawText(entryNames[teamOrder[p]], 45, top + 14, 17);
            columnX = 80;
            for (int m = 0; m < 7; m++) {
                if (teamOrder[p] == playerTeam) {
                    if ((m & 1)!= 0) {
                        graphics.setColor(7838122);
                    } else {
                        graphics.setColor(10083822);
                    }
                    graphics.fillRect(columnX, top, 20, 24);
                    graphics.setColor(2236962);
                }
                // Each card has seven values in teamStats and three stats in teamInfo, of which
                // the second sets the frame.
                drawText(String.valueOf(teamStats[(
                    teamOrder[p]* 7) + m]),
                    columnX + 10, top + 12, 3);
                columnX += 20;
            }
            graphics.setColor(2236962);
            graphics.fillRect(80, top + 23, 220, 1);
            top += 24;
        }
        drawDivider(top);
    }

    /**
     * Draws the soft key labels at the bottom of the canvas.
     */
    public static final void drawSoftKeys() {
        if (rightSoftKey != (-1)) {
            // Anchor 40 is RIGHT | BOTTOM, so the gauge and label hug the lower right corner.
            graphics.drawImage(softKeyImage, 220, 176,40);
            drawText(texts[rightSoftKey], 215, 175, 40);
        }
        if (leftSoftKey != (-1)) {
            // Transform 2 mirrors the gauge region. Anchor 36 is LEFT | BOTTOM, which puts it at
            // the lower left.
            graphics.drawRegion(softKeyImage, 0,0, 50, 11, 2, 0, 176, 36);
            drawText(texts[leftSoftKey], 5, 175, 36);
        }
    }

    private static void updateActionState() {
        // If both keys apply in the same frame, the second check runs last, so actionState ends as
        // 1.
        if (leftSoftKey != (-1)) {
            if ((keyState[4] & 4144)!= 0) {
                actionState = 0;
            }
        }
        if (rightSoftKey != (-1)) {
            if ((keyState[4] & 64)!= 0) {
                actionState = 1;
            }
        }
    }

    private static final int positionGroup(int positionBits) {
        // The bits fall into groups of sizes 1, 2, 3 and 2 that map to 0, 1, 2 and 3. For example,
        // 8 gives 2. A value with none of the low eight bits set also returns 0.
        if ((positionBits & 1)!= 0) {
            return 0;
        }
        if((positionBits & 6) != 0) {
            return 1;
        }
        if ((positionBits & 56)!= 0) {
            return 2;
        }
        if ((positionBits & 192) != 0) {
            return 3;
        }
        return 0;
    }

    public static final void swapPlayers(int idx1, int idx2) {
        // Each Command's index must match its array position, so the indices are exchanged before
        // the array slots.
        Command swap;
        (swap= players[idx1]).playersIndex = idx2;
        players[idx2].playersIndex = idx1;
        players[idx1]= players[idx2];
        players[idx2]= swap;
    }

    private static final void setCompetitionImage(int imageOffset,int length,int wonTextId,int nameTextId,boolean competitionWon) {
        trophyImage = loadImage(imageOffset, length);
        if (competitionWon) {
            titleId = wonTextId;
        } else {
            titleId = nameTextId;
        }
    }

    private static final void loadCompetitionImage(boolean competitionWon) {
        int unlockBit = 0;
        openResource("/k");
        // In this branch unlockBit stays 0, so no bit is added to unlockMask.
        if((modeBit == 1024) && divisionChange) {
            if(!topDivision) {
                trophyImage = loadImage(19432, 2316);
            }
        }
        else {
            switch (competitionId) {
            case 0:
                if (modeBit == 256) {
                    setCompetitionImage(4463, 1270,69, 255, competitionWon);
                    unlockBit = 256;
                } else {
                    setCompetitionImage(16646, 1251,71, 359, competitionWon);
                    unlockBit = 16384;
                }
                break;
            case 1:
                if (modeBit == 256) {
                    setCompetitionImage(3023, 1440,64, 250, competitionWon);
                    unlockBit = 512;
                } else {
                    setCompetitionImage(17897, 1535,70, 357, competitionWon);
                    unlockBit = 32768;
                }
                break;
            case 2:
                setCompetitionImage(10376, 926,63, 95, competitionWon);
                unlockBit = 1;
                break;
            case 3:
                setCompetitionImage(11302, 1088,62, 94, competitionWon);
                unlockBit = 2;
                break;
            case 4:
                setCompetitionImage(8253, 851,72, 427, competitionWon);
                unlockBit = 64;
                break;
            case 5:
                setCompetitionImage(9104, 1272,73, 428, competitionWon);
                unlockBit = 128;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // shift runs from 0 to 3 for modes 6-9. This gives 4..32 or 1024..8192, so each
                // mode owns a distinct bit. The bits stay apart from 1, 2, 64, 128, 256, 512,
                // 16384 and 32768 used by the other modes.
                int shift = competitionId - 6;
                if (modeBit == 512) {
                    setCompetitionImage(12390, 1161,58+(shift), 89+(shift), competitionWon);
                    unlockBit = 4 << shift;
                } else {
                    if (competitionId == 6) {
                        setCompetitionImage(6785, 1468,65+(shift), 251+(shift), competitionWon);
                    } else {
                        setCompetitionImage(5733, 1052,65+(shift), 251+(shift), competitionWon);
                    }
                    unlockBit = 1024 << shift;
                }
                break;
            }
        }
        if (competitionWon) {
            // Bits are only ever added here. The compound assignment narrows to short, so 32768
            // lands in the sign bit.
            unlockMask |= unlockBit;
        }
        // Every image in this method comes from /k, which is opened once at the top and released
        // here.
        releaseBuffers();
    }

    private static final void setCompetitionTitle() {
        switch (modeBit) {
        case 256:
            titleId = 147;
            break;
        case 512:
            titleId = 146;
            break;
        case 1024:
            titleId = 148;
            break;
        case 2048:
            titleId = 149;
            break;
        // 271 covers every modeBit other than the four single bits listed.
        default:
            titleId = 271;
        }
    }

    /**
     * Copies a list entry into a slot and rebuilds the slot image.
     */
    private static final void copySlot(int slot, int idx) {
        slotData[slot] = new int[5];
        for (int n = 0; n < 5; n++) {
            // Entries hold five ints and two names each, in the same order loadSlotEntry fills a
            // slot.
            slotData[slot][n] = entryData[(idx * 5) + n];
        }
        slotNames[slot << 1] = entryNames[idx
            << 1];
        slotNames[(slot << 1) + 1] = entryNames[(idx << 1) + 1];
        buildSlotImage(slot);
    }

    /**
     * Builds (or updates) the image of a slot from its data.
     */
    private static void buildSlotImage(int slot) {
        // The two-slot array is created on first use and then kept, so rebuilding one slot leaves
        // the other image in place.
        if (teamFlagImages == null) {
            teamFlagImages = new Image[(2* 1)];
        }
        teamFlagImages[slot] = createFramedImage(flagStrip,
            (slotData[slot][1]), 17, 11, 9);
    }

    /**
     * Creates an image holding one region of the source image, framed by a grey border.
     */
    public static final Image createFramedImage(Image source, int region, int width, int height, int offset) {
        Image result = Image.createImage(width, height);
        Graphics g = result.getGraphics();
        // The source is shifted up by region × offset so the wanted strip lands at y 1, inside the
        // 1-px border. With offset 9, region 3 starts at source y 27. Anchor 20 is TOP | LEFT.
        g.drawImage(source, 1, 1 + (region * -offset), 20);
        g.setColor(7829367);
        g.drawRect(0, 0, width - 1, height - 1);
        return result;
    }

	public static final void loadFormations()
	{
		openResource("/r");
		loadBlock(0, 808);
		closeStream();
		byte sum = 0;
		formationVariants = new byte[20];
		formationDigits = new byte[30];
		int idx = 0;
		int i = 0;
		// each part holds three code bytes followed by one palette byte
		for(int part = 0; part < 10;)
		{
			if(i == 0)
			{
				int co = part * 3;
				formationDigits[co++] = dataBlock[idx++];
				formationDigits[co++] = dataBlock[idx++];
				formationDigits[co] = dataBlock[idx++];
				i = 1;
			}
			else
			{
				formationVariants[part] = dataBlock[idx++];
				formationVariants[part + 10] = sum;
				sum += formationVariants[part];
				part++;
				i = 0;
			}
		}
		// formationVariants[10..19] hold running starts, each the sum of the counts before it; counts
		// 2, 3, 1 give starts 0, 2, 5. sum is a byte, so the total count must stay below 128 or
		// size turns negative.
		int size = sum << 5;
		formationBytes = new byte[size];
		int k = 0;
		for(;k != size; k++)
			formationBytes[k] = dataBlock[idx++];
		releaseBuffers();
	}

	/**
	 * Returns a 32-byte record index into formationBytes. If bit 0x1000 is set, bits 8-11 pick the
	 * group and bits 6-7 the offset; otherwise bits 2-5 and 0-1 do. With n = 0x0006 that is group
	 * 1, offset 2: formationVariants[11] + 2.
	 */
	public static final int formationIndex(int n)
	{
		if((n & 0x1000) != 0)
			return formationVariants[10 + (n >> 8 & 0xf)] + (n >> 6 & 0x3);
		else return formationVariants[10 + (n >> 2 & 0xf)] + (n & 0x3);
	}

	private static final int[] buildFormationLayout(int teamSide)
	{
		// Three header ints plus ten triples; only 30 of the record's 32 bytes are read.
		int[] fTable = new int[33];
		int fIndex = formationIndex(slotData[teamSide][2]);
		int fOffset = 0;
		fTable[fOffset] = -34; fOffset++;
		fTable[fOffset] = 0; fOffset++;
		fTable[fOffset] = 1; fOffset++;
		fIndex <<= 5;

		// each entry: two scaled coordinates and a bit mask
		for(int i = 1; i < 11; i++)
		{
			// Rounds b*37/128 to nearest; b = 10 gives (370+64)>>7 = 3.
			int n = (formationBytes[fIndex++] * 37 + 64) >> 7;
			fTable[fOffset++] = n;

			n = (formationBytes[fIndex++] * 24 + 64) >> 7;
			fTable[fOffset++] = n;

			// The stored byte must be 0..31 for the shift to give a single bit.
			n = 1 << formationBytes[fIndex++];
			fTable[fOffset++] = n;
		}
		return fTable;
	}

	/**
	 * Each item uses 7 ints: text, x, y, anchor, text height, window top, window height minus 1.
	 * Types 227 and 230 are left-anchored at x 10; the rest are centered at 110.
	 */
	private static final void layoutTextBox(int boxIndex, int textId, int windowTop, int windowHeight, int textCount, boolean fitToText)
	{
		int boxBase = boxIndex * 7;
		textLayout[boxBase] = textId;
		textLayout[boxBase + 4] = textHeight(texts[textId]);
		textLayout[boxBase + 5] = windowTop + 1;
		int hAnchor = 1;
		int textX = 110;

		if(textId == 227 || textId == 230)
		{
			hAnchor = 4;
			textX = 10;
		}

		if(textCount > 1)
		{
			textLayout[boxBase + 1] = textX;
			/* add up the text height of each entry */
			for(int sdi = 1; sdi < textCount; sdi++)
				textLayout[boxBase + 4] += 8 + textHeight(texts[textId + sdi]);

			// Text taller than the window is pinned to the top and scrolls after a 45-tick delay.
			if(textLayout[boxBase + 4] > windowHeight)
			{
				textBoxHeight = windowHeight;
				textLayout[boxBase + 2] = textLayout[boxBase + 5] + 1;
			}
			else
			{
				if(fitToText) textBoxHeight = textLayout[boxBase + 4] + 10;
				else textBoxHeight = windowHeight;
				textLayout[boxBase + 2] = textLayout[boxBase + 5] + (textBoxHeight - textLayout[boxBase + 4] >> 1);
			}
			textLayout[boxBase + 3] = 16 | hAnchor;
		}
		else
		{
			textLayout[boxBase + 1] = textX;
			if(textLayout[boxBase + 4] > windowHeight)
			{
				textBoxHeight = windowHeight;
				textLayout[boxBase + 2] = textLayout[boxBase + 5] + 1;
				textLayout[boxBase + 3] = 16 | hAnchor;
			}
			else
			{
				if(fitToText) textBoxHeight = textLayout[boxBase + 4] + 10;
				else textBoxHeight = windowHeight;
				textLayout[boxBase + 2] = windowTop + (textBoxHeight >> 1);
				textLayout[boxBase + 3] = 2 | hAnchor;
			}
		}
		textLayout[boxBase + 6] = textBoxHeight - 1;
		timerTicks = 45;
	}

	/**
	 * Only text taller than its window moves, by one pixel every other frame. Once its bottom
	 * passes the window top it restarts just below the window.
	 */
	private static final void scrollTextBox(int boxIndex)
	{
		boxIndex *= 7;
		if(textLayout[boxIndex + 4] > textLayout[boxIndex + 6])
		{
			if(timerTicks == 0)
			{
				int textY = textLayout[boxIndex + 2];
				if((tickCount % 2) == 0)
					textY--;

				if(textY + textLayout[boxIndex + 4] < textLayout[boxIndex + 5] + 1)
					textY = textLayout[boxIndex + 5] + textLayout[boxIndex + 6];

				textLayout[boxIndex + 2] = textY;				// store the new position
			}
			else timerTicks--;							// count down the delay
		}
	}

	private static final void buildSquads()
	{
		arrangeFormation();
		teamFormations[0] = buildFormationLayout(0);
		teamFormations[1] = buildFormationLayout(1);
	}

	private static final void loadTitleImage()
	{
		openResource("/k");
		if((unlockMask & 1 << pageIndex) != 0)
			trophyImage = loadImage(galleryRanges[pageIndex][0], galleryRanges[pageIndex][1]);
		else trophyImage = loadImage(21748, 212);
		releaseBuffers();
	}

	public static final boolean checkChallengeEnd(boolean matchOver)
	{
		if(8 == modeBit)
		{
			if(matchOver)
			{
				if(currentTeam == (GameState.matchFlags & 3))
				{
					switch(challengeGoal)
					{
						case 1:
						case 2:
						case 3:
							// Choices 1-3 need a first score of at least choice+1, so choice 3
							// needs 4.
							challengeWon = (challengeGoal - 1 + 2) <= GameState.scores[0];
							break;
						case 4:
							// Choice 4 needs a lead of at least 3.
							challengeWon = 3 <= (-GameState.scores[1] + GameState.scores[0]);
							break;
						default:
							challengeWon = true;
							break;
					}
				}
				else challengeWon = false;
				setState(85);
				return true;
			}
			else if(challengeEndMinute < GameState.clock)
			{
				challengeWon = false;
				setState(85);
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the inverse map; bytes not listed stay -1, and for a repeated byte the last index
	 * wins.
	 */
	private static final void loadGlyphMap(byte[] glyphMap, int i, int glyphCount)
	{
		loadBlock(i, glyphCount);

		for(i = 0; i < glyphMap.length; i++)
			glyphMap[i] = -1;

		for(i = 0; i < glyphCount; i++)
			glyphMap[dataBlock[i] & 0xff] = (byte)i;
	}

	public static final void setFont(Animation bitmapFont, byte[] glyphMap)
	{
		fontRenderer = bitmapFont;
		charIndexMap = glyphMap;
		fontHeight = bitmapFont.frameHeight(0, 0);
	}

	public static final int charWidth(char c)
	{
		return fontRenderer.frameWidth(0, charIndexMap[c]);
	}

	public static final int stringWidth(String t)
	{
		int width;
		if(t == null) return 0;

		if((width = t.length()) == 0) return 0;

		char[] charArray = new char[width];
		t.getChars(0, width, charArray, 0);
		int w = 0;
		int n = width;
		int i;
		while(n-- > 0)
		{
			// Space and '|' count 4 pixels; unmapped characters use the glyph for 'Z'.
			if(((i = charArray[n]) == 0x20) || (i == 0x7c))
			{
				w += 4;
				continue;
			}
			if((i = charIndexMap[i]) == -1)
				i = charIndexMap[0x5a];

			w += fontRenderer.frameWidth(0, i);
		}
		// Neighbouring glyphs overlap one pixel, so glyphs of 6 and 5 give 10.
		return w - (width - 1);
	}

	private static final String[] loadStringArray(char fileChar, int stringCount)
	{
		int k = 0;
		String[] loadedStrings = new String[stringCount];
		DataInputStream dataInput = new DataInputStream(Navigator.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(fileChar)).toString()));
		for(; k < stringCount; k++)
		{
			try
			{
				loadedStrings[k] = dataInput.readUTF();
			} catch (Throwable t){loadedStrings = null; break;}
		}
		try { dataInput.close(); } catch (Throwable t) {}
		return loadedStrings;
	}

	// counts the lines separated by '|'; the separator argument is not used
	private static final int countLines(String s, char lineSeparator)
	{
		int g = 0, i = 0;
		while(true)
		{
			int k = s.indexOf(0x7c, i);
			g++;
			if(k == -1)
				break;
			i = k + 1;
		}
		return g;
	}

	public static final int textHeight(String s)
	{
		int l = countLines(s, (char)0x7c);
		// 4 pixels between lines and none after the last; fontHeight 10 and 3 lines give 38.
		return l * (fontHeight + 4) - 4;
	}

	private static final String wrapText(StringBuffer textBuffer, int maxWidth)
	{
		int k = 0;
		int lineStart = k;
		int w = textBuffer.length();
		int lastSpace = w;
		for(k = 1; w != k; k++)
		{
			if(' ' == textBuffer.charAt(k)) // space char
				lastSpace = k;

			// compute width of substring from d to k
			if(202 < stringWidth(textBuffer.toString().substring(lineStart, k + 1)))
			{
				textBuffer.setCharAt(lastSpace, '|');
				lineStart = lastSpace + 1;
			}
		}
		return textBuffer.toString();
	}

	private static final void drawTextBox(int boxIndex)
	{
		boxIndex *= 7;
		drawWrappedText(texts[textLayout[boxIndex]], (char)0x7c, textLayout[boxIndex + 1], textLayout[boxIndex + 2], textLayout[boxIndex + 3], boxIndex / 7);
	}

	public static final void drawWrappedText(String wrappedText, char lineSeparator, int x, int y, int anchorFlags, int boxIndex)
	{
		int lineCount = countLines(wrappedText, (char)0x7c);
		int i = wrappedText.length(), lineStart = 0;

		if((anchorFlags & 0x42) != 0) // VCENTER || BASELINE
		{
			// Block height is lines*fontHeight plus 4 per gap; VCENTER and BASELINE move it up by
			// half, BOTTOM by all of it.
			y = y - (lineCount * fontHeight + (lineCount - 1 << 2) >> 1);
		}
		else if((anchorFlags & 0x20) != 0) // BOTTOM
		{
			y = y - (lineCount * fontHeight + (lineCount - 1 << 2));
		}

		// Clears TOP, BOTTOM and VCENTER because each line is then drawn TOP-anchored.
		anchorFlags = anchorFlags ^ (anchorFlags & 0x32);
		int clipTop, clipHeight;
		// -1 means full screen; otherwise the item's window rows.
		if(boxIndex == -1)
		{
			clipTop = 0;
			clipHeight = 176;
		}
		else
		{
			boxIndex *= 7;
			clipTop = textLayout[boxIndex + 5];
			clipHeight = textLayout[boxIndex + 6];
		}
		GameCanvas.graphics.setClip(0, clipTop, 220, clipHeight);
		while(lineStart < i && y < clipTop + clipHeight)
		{
			int end;
			if((end = wrappedText.indexOf(0x7c, lineStart)) == -1)
				end = i;
			// Lines wholly above the window are skipped, and the loop stops below it.
			if(y + fontHeight >= clipTop)
				drawText(wrappedText.substring(lineStart, end), x, y, anchorFlags | 0x10);
			lineStart = end + 1;
			y += fontHeight + 4;
		}
		// The full-screen clip is restored for later drawing.
		GameCanvas.graphics.setClip(0, 0, 220, 176);
	}

	public static final void drawText(String textString, int x, int y, int anchor)
	{
		char[] chars = new char[textString.length()];
		int[][] glyphs = new int[chars.length][2];
		int textWidth = 0;
		int i = 0;
		textString.getChars(0, chars.length, chars, 0);
		for(i = 0; i < chars.length; i++)
		{
			if(chars[i] == ' ' || chars[i] == '|')
			{
				glyphs[i][0] = -1;
				glyphs[i][1] = 4;
				textWidth += 4;
				continue;
			}
			if((glyphs[i][0] = charIndexMap[chars[i] & 0xff]) == -1)
				glyphs[i][0] = charIndexMap[0x5a];
			glyphs[i][1] = fontRenderer.frameWidth(0, glyphs[i][0]);
			textWidth += glyphs[i][1];
		}

		textWidth -= chars.length - 1;

		if((anchor & 0x42) != 0) // VCENTER || BASELINE
		{
			y = y - (fontHeight >> 1);
		}
		else if((anchor & 0x20) != 0) // BOTTOM
		{
			y = y - fontHeight;
		}

		if((anchor & 0x1) != 0) // HCENTER
		{
			x = x - (textWidth >> 1);
		}
		else if((anchor & 0x8) != 0) // RIGHT
		{
			x = x - textWidth;
		}

		for(i = 0; i < chars.length; i++)
		{
			if(glyphs[i][0] != -1)
			{
				// Frame and offset are set directly before each draw.
				fontRenderer.frame = glyphs[i][0];
				fontRenderer.frameOffset = fontRenderer.frameBase +
				fontRenderer.frame * (4 * fontRenderer.bytesPerValue);

				fontRenderer.draw(x, y, 0, false);
			}
			// Steps one pixel less than the glyph width to match the overlap in textWidth.
			x += glyphs[i][1] - 1;
		}
	}

	private static final byte[] buildSettingsRecord()
	{
		// The version hash is stored big-endian in bytes 0-3 and the counts as 16-bit pairs, so
		// higher bits are dropped.
		int versionHash = midlet.getAppProperty("MIDlet-Version").hashCode();
		byte[] prefs = new byte[21];
		prefs[0] = (byte)(versionHash >> 24);
		prefs[1] = (byte)(versionHash >> 16);
		prefs[2] = (byte)(versionHash >> 8);
		prefs[3] = (byte)versionHash;
		prefs[4] = setupState;
		prefs[5] = (byte)settingValues[4];
		// Packs four codes into one byte at bit 0, bit 1, bit 2 and bit 4; values wider than their
		// slot overlap.
		prefs[6] = (byte)(settingValues[0xa] + (settingValues[8] << 1) + (settingValues[2] << 2) + (settingValues[0] << 4));
		prefs[7] = difficulty;
		prefs[8] = unlockedChallenge;
		prefs[9] = (byte)rewardFlags;
		prefs[10] = saveFlags;
		prefs[11] = (byte)(cupSaveSize >> 8);
		prefs[12] = (byte)cupSaveSize;
		prefs[13] = (byte)(lgSaveSize >> 8);
		prefs[14] = (byte)lgSaveSize;
		prefs[15] = (byte)(scSaveSize >> 8);
		prefs[16] = (byte)scSaveSize;
		prefs[17] = (byte)(uefaSaveSize >> 8);
		prefs[18] = (byte)uefaSaveSize;
		prefs[19] = (byte)(unlockMask >> 8);
		prefs[20] = (byte)unlockMask;
		return prefs;
	}

	public static final void saveSettings()
	{
		saveRecord("cnf", buildSettingsRecord(), 21);
	}

	private static final void saveProgress()
	{
		byte[] data = new byte[262];
		data[0] = (byte)currentRound;
		data[1] = (byte)(savedSparePoints >> 8);
		data[2] = (byte)savedSparePoints;
		int seed = slotData[currentTeam][3];
		data[3] = (byte)(seed >> 16);
		data[4] = (byte)(seed >> 8);
		data[5] = (byte)seed;
		int i = 6, nameOffset = 54;
		for(int j = 0; j < 16; j++)
		{
			int index = memberStats[j];
			data[i++] = (byte)(index >> 16);
			data[i++] = (byte)(index >> 8);
			data[i++] = (byte)index;
			int length;
			if(memberNames[j] != null)
			{
				// Uses the platform default encoding; the length is kept in one byte.
				byte[] bytes = memberNames[j].getBytes();
				length = bytes.length;
				data[nameOffset++] = (byte)length;
				System.arraycopy(bytes, 0, data, nameOffset, length);
			}
			else
			{
				length = 0;
				nameOffset++;
			}
			nameOffset += length;
		}

		saveRecord("et", data, 262);
		// Sets the saved-progress bit and rewrites the settings so they match the stored record.
		saveFlags |= 0x20;
		saveSettings();
	}

	private static final void deleteProgress()
	{
		saveFlags &= ~0x20;
		rewardFlags &= ~4;
		// A failed delete is ignored; the flags are still cleared and saved.
		try
		{
			RecordStore.deleteRecordStore("et");
		}
		catch(Throwable t)
		{
		}
		saveSettings();
	}

	private static final byte[] buildDefaultRecords(boolean timeRecords)
	{
		byte[] defaultRecords = new byte[25];
		openResource("/m");
		loadBlock(1188, 919);
		closeStream();
		entryCount = dataBlock[listOffsets[0]] & 0xff;
		int i = listOffsets[0] + 1;
		openResource("/o");
		loadSecondBlock(0, 23292);
		closeStream();
		int[] teamOffsets = new int[5];
		int[] randomPicks = new int[5];
		int n;
		for(n = 0; n < 5; n++)
			randomPicks[n] = BitReader.nextInt(entryCount);
		n = 0;
		int a = 0;
		for(;a < entryCount; a++)
		{
			for(int j = 0; j < 5; j++)
			{
				if(randomPicks[j] == a)
					teamOffsets[n++] = ((dataBlock[i + (a << 1)] & 0xff) << 8) | (dataBlock[i + (a << 1) + 1] & 0xff);
			}
		}
		releaseBuffers();
		int[] results = teamOffsets;
		int idx = 0;
		for(a = 0; a < 5; a++)
		{
			defaultRecords[idx] = (byte)a; idx++;
			defaultRecords[idx] = (byte)(results[a] >> 8); idx++;
			defaultRecords[idx] = (byte)results[a]; idx++;
			if(timeRecords)
			{
				defaultRecords[idx] = (byte)(defaultRecordTimes[a] >> 8); idx++;
				defaultRecords[idx] = (byte)defaultRecordTimes[a]; idx++;
			}
			else
			{
				defaultRecords[idx] = (byte)(defaultRecordPoints[a] >> 8); idx++;
				defaultRecords[idx] = (byte)defaultRecordPoints[a]; idx++;
			}
		}
		return defaultRecords;
	}

	private static final void loadRecordTable(boolean timeRecords)
	{
		byte[] data;

		if(timeRecords)
			data = loadRecord("fgc");
		else data = loadRecord("fkc");

		recordTable = new int[15];
		int j = 0;
		for(int i = 0; i < 25; i += 5)
		{
			// The first byte is signed; the two 16-bit fields are unsigned.
			recordTable[j] = data[i];
			recordTable[j + 1] = ((data[i + 1] & 0xff) << 8) + (data[i + 2] & 0xff);
			recordTable[j + 2] = ((data[i + 3] & 0xff) << 8) + (data[i + 4] & 0xff);
			j += 3;
		}
	}

	private static final int getTeamListIndex()
	{
		switch(competitionId)
		{
			case 0:
			case 2:
				return 0;
			case 6:
				return 2;
			case 7:
				return 1;
			case 8:
				return 4;
			case 9:
				return 3;
			case 3:
				return 8;
			default:
				return -1;
		}
	}

	private static final void initCompetition(byte savedFormat)
	{
		int competitionSize;
		int size;
		competitionOver = false;
		matchCount = 0;
		groupRounds = 0;
		extraTeams = 0;
		formatFlags = 0;
		playerRecords = null;
		// For these modes s is the group size and roundLimit, bracketDepth and groupRounds set the bit
		// widths.
		if((modeBit & 0xa00) != 0)
		{
			int valuesPerTeam;
			if(competitionId < 6)
			{
				formatFlags |= 1;
				switch(competitionId)
				{
					case 3:
						competitionSize = 16;
						roundLimit = 6;
						bracketDepth = 2;
						groupRounds = 3;
						break;
					case 4:
						competitionSize = 32;
						roundLimit = 10;
						bracketDepth = 1;
						groupRounds = 6;
						formatFlags |= 6;
						break;
					case 5:
						competitionSize = 48;
						extraTeams = 8;
						roundLimit = 11;
						bracketDepth = 1;
						groupRounds = 6;
						formatFlags |= 6;
						break;
					default:
						competitionSize = 32;
						roundLimit = 7;
						bracketDepth = 3;
						groupRounds = 3;
						break;
				}
				// An explicit savedFormat replaces the flags chosen above.
				if(savedFormat != -1)
					formatFlags = savedFormat;
				if((formatFlags & 1) != 0)
				{
					valuesPerTeam = 7;
					teamCount = competitionSize;
					teamOrder = new byte[competitionSize];
					int i = teamCount;
					while(i-- > 0)
						teamOrder[i] = (byte)i;
					if((formatFlags & 2) != 0)
						headToHeadStats = new byte[(teamCount >> 2) * 18];
					settingValues[12] = 0;
				}
				else
				{
					valuesPerTeam = 3;
					// Without flag 1, half the group plus the extra rows is used; mode 5 gives
					// (48>>1)+8 = 32.
					competitionSize = (competitionSize >> 1) + extraTeams;
					extraTeams = 0;
					if((formatFlags & 0x20) != 0)
					{
						// The shift is capped by currentRound. Mode 4 with currentRound of 8 or more
						// gives 16 >> (10-2-6) = 4 records.
						if(currentRound >= roundLimit - 2)
							teamCount = competitionSize >> roundLimit - 2 - groupRounds;
						else teamCount = competitionSize >> currentRound - groupRounds;
						teamOrder = new byte[teamCount];
					}
					else teamCount = competitionSize;
					if((formatFlags & 4) == 0)
						settingValues[12] = 1;
					else settingValues[12] = 0;
				}
			}
			else
			{
				valuesPerTeam = 3;
				competitionSize = 16;
				teamCount = 16;
				roundLimit = 4;
				bracketDepth = 3;
				settingValues[12] = 1;
			}
			size = competitionSize * valuesPerTeam;
		}
		else
		{
			if(modeBit == 1024)
			{
				competitionSize = 16;
				size = 112;
				roundLimit = 15;
				topDivision = false;
				otherDivision = new int[16];
				teamOrder = new byte[16];
				int i = 16;
				while(i-- > 0)
					teamOrder[i] = (byte)i;
				divisionChange = false;
			}
			else
			{
				if(competitionId >= 6)
				{
					competitionSize = 20;
					roundLimit = 38;
					formatFlags |= 4;
				}
				else
				{
					competitionSize = 16;
					roundLimit = 15;
				}
				size = competitionSize * 7;
				teamOrder = new byte[competitionSize];
				int i = competitionSize;
				while(i-- > 0)
					teamOrder[i] = (byte)i;
			}
			teamCount = competitionSize;
			bracketDepth = 0;
			settingValues[12] = 0;
		}
		// Three stats per group member; mode 5 with flag 1 gives 56 members.
		totalTeams = competitionSize + extraTeams;
		teamInfo = new int[totalTeams * 3];
		teamStats = new short[size];
	}

	private static final void releaseCompetition()
	{
		teamInfo = null;
		teamStats = null;
		teamOrder = null;
		fixtures = null;
		matchResults = null;
		headToHeadStats = null;
		otherDivision = null;
		playerRecords = null;
		formatFlags = 0;
		divisionChange = false;
		topDivision = false;
	}

	private static final void copyTeamEntry(int sourceTeam, int slot, String[] knockoutNames, int[] stats, int ownTeam)
	{
		if(sourceTeam == ownTeam)
			playerTeam = slot;
		knockoutNames[slot] = entryNames[sourceTeam];
		sourceTeam *= 3;
		slot *= 3;
		stats[slot] = teamInfo[sourceTeam];
		stats[slot + 1] = teamInfo[sourceTeam + 1];
		stats[slot + 2] = teamInfo[sourceTeam + 2];
	}

	private static final void setKnockoutTeams(int knockoutSize, String[] knockoutNames, int[] knockoutStats)
	{
		teamCount = knockoutSize;
		extraTeams = 0;
		totalTeams = teamCount + extraTeams;
		entryNames = knockoutNames;
		teamInfo = knockoutStats;
		teamStats = new short[knockoutSize * 3];
	}

	private static final String readTeamName(int offset)
	{
		try
		{
			// Skips the first length-prefixed field; the +2 covers the length prefix that readUTF
			// expects.
			int i = offset + 149;
			int len = (dataBlock[i] & 0xff) << 8;
			len |= dataBlock[i + 1] & 0xff;
			i += len + 2;
			len = (dataBlock[i] & 0xff) << 8;
			len |= dataBlock[i + 1] & 0xff;
			len += 2;
			return DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(dataBlock, i, len)));
		}
		catch(Throwable t)
		{
			return null;
		}
	}

	private static final void loadTeamNames()
	{
		// The pool loads only once while entryNames is set.
		if(entryNames != null)
			return;
		openResource("/o");
		loadBlock(0, 23292);
		closeStream();
		entryNames = new String[totalTeams];
		for(int i = 0; i < totalTeams; i++)
			entryNames[i] = readTeamName(teamInfo[i * 3]);
		releaseBuffers();
	}

   private static final void simulateMatch(int first, int second, int[] result) {
      int firstStats = teamInfo[first * 3 + 2];
      int secondStats = teamInfo[second * 3 + 2];
      // Starting at 5 keeps a side whose ratings are all zero in the draw.
      int firstWeight = 5;
      int secondWeight = 5;

      // sum the five 4-bit ratings packed into each entry
      for (int shift = 0; shift < 5; shift++) {
         firstWeight += firstStats >> (shift << 2) & 15;
         secondWeight += secondStats >> (shift << 2) & 15;
      }

      int bonus = 0;
      if (BitReader.nextInt(6) == 5) {
         bonus = BitReader.nextInt(3);
      }

      int roll;
      int secondScore;
      int firstScore;
      // The roll covers a range half again as large as both weights together. Values below
      // firstWeight make the first side win, the next secondWeight values make the second side
      // win, and the top third is a draw. Example: weights 20 and 30 give 75 values, split 0-19,
      // 20-49 and 50-74.
      if ((roll = BitReader.nextInt(firstWeight + secondWeight + (firstWeight + secondWeight >> 1))) < firstWeight) {
         secondScore = BitReader.nextInt(2);
         // secondScore is 0 or 1, so the winner always scores more and the bound never drops below
         // 2.
         firstScore = 1 + secondScore + BitReader.nextInt(3 - secondScore + bonus);
      } else if (roll < firstWeight + secondWeight) {
         firstScore = BitReader.nextInt(2);
         secondScore = 1 + firstScore + BitReader.nextInt(3 - firstScore + bonus);
      } else {
         firstScore = secondScore = BitReader.nextInt(2);
      }

      result[0] = firstScore;
      result[1] = secondScore;
      if (firstScore != 0) {
         // Each goal goes to one of three counters, 4-6 for the first side and 7-9 for the second.
         // They are incremented, not set, so result must arrive cleared and hold at least ten
         // slots.
         for (int left = firstScore; left-- > 0; result[4 + BitReader.nextInt(3)]++) {
         }
      }

      if (secondScore != 0) {
         for (int left = secondScore; left-- > 0; result[7 + BitReader.nextInt(3)]++) {
         }
      }
   }

   private static final void clearSaves(boolean all) {
      // Each store maps to one flag bit: "cup" clears value 2, "lg" value 1, "sc" value 4 and
      // "uefa" value 8.
      if (modeBit == 512 || all) {
         saveFlags &= -3;
         cupSaveSize = 0;
         String storeName = "cup";

         try {
            // Deleting a missing store throws. Ignoring the error lets the remaining stores still
            // be deleted.
            RecordStore.deleteRecordStore(storeName);
         } catch (Throwable ignored) {
         }
      }

      if (modeBit == 256 || all) {
         saveFlags &= -2;
         lgSaveSize = 0;
         String storeName = "lg";

         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Throwable ignored) {
         }
      }

      if (modeBit == 1024 || all) {
         saveFlags &= -5;
         scSaveSize = 0;
         String storeName = "sc";

         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Throwable ignored) {
         }
      }

      if (modeBit == 2048 || all) {
         saveFlags &= -9;
         uefaSaveSize = 0;
         String storeName = "uefa";

         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Throwable ignored) {
         }
      }

      // Settings are saved even when modeBit matched no store.
      saveSettings();
   }

   private static final String buildLabel(int fraction, int limit, String suffix) {
      if ((formatFlags & 1) != 0 && currentRound < limit) {
         return texts[79] + " - " + suffix;
      } else if (fraction == 1) {
         return texts[74];
      } else {
         String label = "1/" + String.valueOf(fraction) + ' ' + texts[74];
         if ((formatFlags & 4) != 0) {
            if ((formatFlags & 8) != 0) {
               return label + " - " + texts[78];
            } else {
               return label + " - " + texts[77];
            }
         } else {
            return label;
         }
      }
   }

   private static final void loadCompetition() {
      byte[] record;
      if (modeBit == 512) {
         record = loadRecord("cup");
      } else if (modeBit == 256) {
         record = loadRecord("lg");
      } else if (modeBit == 1024) {
         record = loadRecord("sc");
      } else {
         record = loadRecord("uefa");
      }

      // Fields are read strictly in order, so this layout must match whatever writes the record.
      // Byte 0 packs competitionId in the high nibble and settingValues[2] in the low nibble.
      int pos = 0;
      competitionId = (record[pos] & 240) >> 4;
      settingValues[2] = record[pos++] & 15;
      currentRound = record[pos++] & 255;
      initCompetition(formatFlags = record[pos++]);
      playerTeam = record[pos++] & 255;
      openResource("/o");
      // The data block must be loaded before the offsets below index into it, and it is released
      // only after all names are read.
      loadBlock(0, 23292);
      closeStream();
      entryNames = new String[totalTeams];

      for (int entry = 0; totalTeams != entry; entry++) {
         int offset = (record[pos++] & 255) << 8 | record[pos++] & 255;
         teamInfo[entry * 3] = offset;
         teamInfo[entry * 3 + 1] = dataBlock[offset] & 255;
         // Each entry gets three ints: the offset, the byte at it, and a 24-bit big-endian value
         // 113 bytes further on, which simulateMatch reads as five 4-bit ratings.
         teamInfo[entry * 3 + 2] = (dataBlock[offset + 113] & 255) << 16 | (dataBlock[offset + 113 + 1] & 255) << 8 | dataBlock[offset + 113 + 2] & 255;
         entryNames[entry] = readTeamName(offset);
      }

      releaseBuffers();
      // 2560 covers 2048 and 512, the "uefa" and "cup" stores.
      if ((modeBit & 2560) != 0) {
         if ((formatFlags & 1) != 0) {
            if ((formatFlags & 2) != 0) {
               for (int k = 0; k < headToHeadStats.length; k++) {
                  headToHeadStats[k] = record[pos++];
               }
            }

            pos = readStats(record, pos);
         } else {
            if ((formatFlags & 32) != 0) {
               for (int k = 0; k < teamOrder.length; k++) {
                  teamOrder[k] = record[pos++];
               }
            }

            for (int entry = 0; totalTeams != entry; entry++) {
               teamStats[entry * 3] = (short)(record[pos++] & 255);
               teamStats[entry * 3 + 1] = (short)(record[pos++] & 255);
               teamStats[entry * 3 + 2] = (short)(record[pos++] & 255);
            }
         }
      } else {
         if (modeBit != 256) {
            for (int k = 0; teamCount != k; k++) {
               otherDivision[k] = (record[pos++] & 255) << 8 | record[pos++] & 255;
            }

            if (record[pos++] == 15) {
               topDivision = true;
            }
         }

         pos = readStats(record, pos);
      }

      int linkCount;
      // A count of zero leaves playerRecords as it was.
      if ((linkCount = record[pos++] & 255) != 0) {
         playerRecords = new int[linkCount];

         for (int k = 0; linkCount != k; k++) {
            playerRecords[k] = (record[pos++] & 255) << 24 | (record[pos++] & 255) << 16 | (record[pos++] & 255) << 8 | record[pos++] & 255;
         }
      }

      rankTeams();
   }

   // Ranks the groups or the table; at the end of a promotion league season divisionChange tells
   // whether the player's team changes division.
   private static final void rankTeams() {
      if ((formatFlags & 1) != 0) {
         // With bit 1 set, entries are ranked in separate groups of four, so teamCount 16 gives
         // four groups. Any entries past the last multiple of four are not ranked.
         int groups = teamCount >> 2;

         for (int group = 0; groups != group; group++) {
            int start = group << 2;
            pickOrder(start, start + 4);
         }
      } else if ((modeBit & 1280) != 0) {
         pickOrder(0, teamCount);
         if (modeBit == 1024 && currentRound == roundLimit) {
            boolean chosenAhead = false;
            if (!topDivision && (teamOrder[0] == playerTeam || teamOrder[1] == playerTeam)
               || topDivision && (teamOrder[15] == playerTeam || teamOrder[14] == playerTeam)) {
               chosenAhead = true;
            }

            if (chosenAhead) {
               divisionChange = true;
            }
         }
      }
   }

   // After the player's match: the round's other results, the tables, scorers and cards, and
   // whether the competition is over for the player (out, or its last round played).
   private static final void playRound() {
      matchResults = new byte[matchCount << 3];
      updatePlayerRecords();
      int[] matchResult = new int[10];
      for (int m = 0; m < matchCount; m++) {
         int homeTeam = fixtures[m << 1];
         int awayTeam = fixtures[(m << 1) + 1];
         int b = m << 3;
         for (int k = 0; k < 10; k++) {
            matchResult[k] = 0;
         }
         if (m == playerMatch) {
            matchResult[0] = GameState.scores[0];
            matchResult[1] = GameState.scores[1];
         } else {
            simulateMatch(homeTeam, awayTeam, matchResult);
            addSimulatedScorers(matchResult, homeTeam, awayTeam);
         }
         matchResults[b] = -1;
         matchResults[b + 2] = (byte)matchResult[0];
         matchResults[b + 3] = (byte)matchResult[1];
         if ((modeBit & 0x500) != 0 || (formatFlags & 1) != 0) {
            updateStats(homeTeam * 7, awayTeam * 7, (short)matchResult[0], (short)matchResult[1]);
            if ((formatFlags & 2) != 0) {
               addHeadToHead(homeTeam, awayTeam, (short)matchResult[0], (short)matchResult[1]);
            }
         } else {
            // Home and away goals of a tie; with a second leg to come the away side's count as away
            // goals.
            if ((formatFlags & 8) == 0) {
               int leg = (formatFlags & 4) >> 2;
               teamStats[homeTeam * 3 + 1] = (short)matchResult[0];
               teamStats[homeTeam * 3 + 2] = 0;
               teamStats[awayTeam * 3 + 1 + leg] = (short)matchResult[1];
               teamStats[awayTeam * 3 + 2 - leg] = 0;
            }
            matchResults[b + 6] = (byte)teamStats[homeTeam * 3 + 2];
            matchResults[b + 7] = (byte)teamStats[awayTeam * 3 + 1];
            if ((formatFlags & 12) != 4) {
               int c = compareTeams(homeTeam * 3, awayTeam * 3, isComplete() ? matchResult : null);
               if (c < 0) {
                  c = BitReader.nextInt(2);
                  matchResults[b + 1] = 16;
                  matchResults[b + 4 + c] = 5;
                  matchResults[b + 5 - c] = (byte)(3 + BitReader.nextInt(2));
                  // The player's tie goes to the side that won its shoot-out.
                  if (m == playerMatch && GameState.period > 3) {
                     c = GameState.matchFlags;
                     matchResults[b + 4] = (byte)GameState.shootoutGoals(0);
                     matchResults[b + 5] = (byte)GameState.shootoutGoals(1);
                  }
               } else {
                  matchResults[b + 1] = (byte)(c & 32);
               }
               if ((c & 1) != 0) {
                  awayTeam = homeTeam;
                  homeTeam = fixtures[(m << 1) + 1];
               }
               matchResults[b] = (byte)homeTeam;
               teamStats[homeTeam * 3]++;
               competitionOver |= awayTeam == playerTeam || currentRound == roundLimit - 1;
            }
         }
      }
      compactPlayerRecords(false);
      sortScorers();
      rankTeams();
      int rank = 0;
      if ((modeBit & 0x500) != 0 || (formatFlags & 1) != 0) {
         while (teamOrder[rank] != playerTeam) {
            rank++;
         }
      }
      if ((formatFlags & 1) != 0) {
         competitionOver = currentRound == groupRounds - 1 && (rank & 3) > 1;
      } else if ((modeBit & 0x500) != 0) {
         competitionOver = currentRound == roundLimit - 1 && (modeBit == 256 || topDivision && rank == 0);
      }
   }

   // Writes the competition as loadCompetition reads it back, or deletes it once it is over.
   private static final void saveCompetition() {
      if (competitionOver) {
         clearSaves(false);
         return;
      }
      byte[] data = new byte[2048];
      int pos = 0;
      data[pos++] = (byte)(competitionId << 4 | settingValues[2]);
      data[pos++] = (byte)currentRound;
      data[pos++] = formatFlags;
      data[pos++] = (byte)playerTeam;
      for (int entry = 0; entry < totalTeams; entry++) {
         data[pos++] = (byte)(teamInfo[entry * 3] >> 8);
         data[pos++] = (byte)teamInfo[entry * 3];
      }
      if ((modeBit & 2560) != 0) {
         if ((formatFlags & 1) != 0) {
            for (int k = 0; (formatFlags & 2) != 0 && k < headToHeadStats.length; k++) {
               data[pos++] = headToHeadStats[k];
            }
            pos = writeStats(data, pos);
         } else {
            for (int k = 0; (formatFlags & 32) != 0 && k < teamOrder.length; k++) {
               data[pos++] = teamOrder[k];
            }
            for (int k = 0; k < totalTeams * 3; k++) {
               data[pos++] = (byte)teamStats[k];
            }
         }
      } else {
         if (modeBit != 256) {
            for (int k = 0; k < teamCount; k++) {
               data[pos++] = (byte)(otherDivision[k] >> 8);
               data[pos++] = (byte)otherDivision[k];
            }
            data[pos++] = (byte)(topDivision ? 15 : 0);
         }
         pos = writeStats(data, pos);
      }
      int count = playerRecords == null ? 0 : playerRecords.length;
      data[pos++] = (byte)count;
      for (int k = 0; k < count; k++) {
         for (int shift = 24; shift >= 0; shift -= 8) {
            data[pos++] = (byte)(playerRecords[k] >> shift);
         }
      }
      String name;
      if (modeBit == 512) {
         name = "cup";
         cupSaveSize = pos;
         saveFlags |= 2;
      } else if (modeBit == 256) {
         name = "lg";
         lgSaveSize = pos;
         saveFlags |= 1;
      } else if (modeBit == 1024) {
         name = "sc";
         scSaveSize = pos;
         saveFlags |= 4;
      } else {
         name = "uefa";
         uefaSaveSize = pos;
         saveFlags |= 8;
      }
      saveRecord(name, data, pos);
      saveSettings();
   }

   // The next promotion league season: the top two of the second division swap places with two
   // of the first, or the bottom two of the first with two of the second; the player's team goes
   // with them.
   private static final void newSeason() {
      int own = teamInfo[playerTeam * 3];
      int first = topDivision ? 14 : 0;
      for (int k = first; k < first + 2; k++) {
         int t = teamOrder[k] * 3;
         int offset = teamInfo[t];
         teamInfo[t] = otherDivision[k];
         otherDivision[k] = offset;
      }
      for (int k = 0; k < 16; k++) {
         if (divisionChange) {
            int offset = teamInfo[k * 3];
            teamInfo[k * 3] = otherDivision[k];
            otherDivision[k] = offset;
         }
         if (teamInfo[k * 3] == own) {
            playerTeam = k;
         }
      }
      topDivision ^= divisionChange;
      currentRound = 0;
      teamStats = new short[112];
      playerRecords = null;
      saveCompetition();
      releaseCompetition();
      loadCompetition();
   }

   private static final void drawPanel(int x, int y, int anchor) {
      // The anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM and 2 VCENTER. The panel is
      // 220 by 108.
      if ((anchor & 8) != 0) {
         x -= 220;
      } else if ((anchor & 1) != 0) {
         x -= 110;
      }

      if ((anchor & 32) != 0) {
         y -= 108;
      } else if ((anchor & 2) != 0) {
         y -= 54;
      }

      graphics.setColor(3359829);
      graphics.fillRect(x, y, 220, 108);
      graphics.setColor(4478327);

      // Draws a lighter line on every second row over the dark base. The borders are drawn last,
      // over the first and last two rows.
      for (int line = 0; line < 106; line += 2) {
         graphics.fillRect(x, y + line, 220, 1);
      }

      graphics.setColor(14535884);
      graphics.fillRect(x, y, 220, 2);
      graphics.fillRect(x, y + 108 - 2, 220, 2);
   }

   private static final void advanceRound(boolean reshuffle) {
      // Reads bit 8 before it is toggled at the end of this method.
      if ((formatFlags & 4) == 0 || (formatFlags & 8) != 0) {
         currentRound++;
      }

      // When currentRound reaches roundLimit - 1, every flag except 32 is cleared.
      if (currentRound == roundLimit - 1) {
         formatFlags &= 32;
         settingValues[12] = 1;
      }

      // Relies on exactly half of the entries matching. The draw below treats all half slots of
      // remaining as candidates and skips only those marked -1.
      if (reshuffle && (formatFlags & 24) == 24) {
         int half;
         int[] remaining = new int[half = teamCount >> 1];
         int found = 0;

         for (int k = 0; k < teamCount; k++) {
            byte card = teamOrder[k];
            if (teamStats[card * 3] == currentRound - groupRounds) {
               remaining[found++] = card;
            }
         }

         teamOrder = new byte[half];

         // draw the remaining entries in random order, marking taken ones with -1
         for (int k = 0; k < half; k++) {
            int pick;
            int card;
            do {
               pick = BitReader.nextInt(half);
            } while ((card = remaining[pick]) == -1);

            remaining[pick] = -1;
            teamOrder[k] = (byte)card;
         }

         teamCount = half;
      }

      if ((formatFlags & 16) != 0 && currentRound == roundLimit - 2) {
         formatFlags &= -17;
      }

      if ((formatFlags & 4) != 0) {
         // With bit 4 set, bit 8 toggles on every call. Together with the test at the top, the
         // count then advances only on every second call.
         formatFlags = (byte)(formatFlags & -9 | formatFlags & 8 ^ 8);
      } else {
         formatFlags &= -9;
      }
   }

   private static final int pickColor(int index) {
      return index == playerTeam ? 10083822 : 15658734;
   }

   private static final void drawBracketPath(int x, int y, int step, int slot, int depth, boolean mirrored) {
      int card = slot;
      if ((formatFlags & 32) != 0) {
         card = teamOrder[slot];
      }

      int steps;
      if ((steps = teamStats[card * 3] - (roundLimit - groupRounds - (bracketDepth + 1))) > 0) {
         graphics.setColor(16711680);

         for (int level = 0; level < steps; level++) {
            // Past depth, the path runs straight for 29 pixels.
            if (level >= depth) {
               if (!mirrored) {
                  graphics.fillRect(x, y, 29, 1);
               } else {
                  graphics.fillRect(x - 29, y, 29, 1);
               }
            } else {
               if (mirrored) {
                  x -= 7;
               }

               graphics.fillRect(x, y, 7, 1);
               if (!mirrored) {
                  x += 7;
               }

               // Bit level of slot decides up or down, and the step doubles each level to reach
               // the next branch.
               if ((slot & 1 << level) != 0) {
                  graphics.drawLine(x, y, x, y - step);
                  y -= step;
               } else {
                  graphics.drawLine(x, y, x, y + step);
                  y += step;
               }

               step <<= 1;
            }
         }
      }
   }

   private static final void drawTree(int x, int y, int index, int level, int depth, boolean mirrored) {
      // Branch height halves per level: 56 at level 0 puts the children 28 above and below, and 28
      // at level 1 puts them 14 away.
      int span = 56 >> level;
      int top = y - (span >> 1);
      int bottom = y + (span >> 1);
      graphics.setColor(6710886);
      graphics.drawLine(x, top, x, bottom);
      if (!mirrored) {
         x -= 7;
      }

      graphics.fillRect(x, top, 7, 1);
      graphics.fillRect(x, bottom, 7, 1);
      if (mirrored) {
         x += 7;
      }

      int child = index << 1;
      if (++level < depth) {
         drawTree(x, top, child, level, depth, mirrored);
         drawTree(x, bottom, child + 1, level, depth, mirrored);
      } else {
         if (mirrored) {
            // The mirrored half uses slots from 1 << depth upward, so depth 3 gives 0-7 on the
            // left and 8-15 on the right.
            child += 1 << depth;
         }

         int upper = child++;
         drawBracketPath(x, top, span >> 1, upper, depth, mirrored);
         drawBracketPath(x, bottom, span >> 1, child, depth, mirrored);
         if (!mirrored) {
            x -= 19;
         }

         int upperY = top - 6;
         int lowerY = bottom - 6;
         if ((formatFlags & 32) != 0) {
            upper = teamOrder[upper];
            child = teamOrder[child];
         }

         graphics.setColor(pickColor(upper));
         graphics.drawRect(x, upperY, 18, 12);
         drawTeamFlag(x + 1, upperY + 1, teamInfo[upper * 3 + 1], 0);
         graphics.setColor(pickColor(child));
         graphics.drawRect(x, lowerY, 18, 12);
         drawTeamFlag(x + 1, lowerY + 1, teamInfo[child * 3 + 1], 0);
      }
   }

   /**
    * Per pair, byte 0 moves by 3 toward whichever side scored more, byte 1 sums the score
    * difference and byte 2 sums the second argument's score, all signed from the lower index's
    * side.
    */
   private static final void addHeadToHead(int first, int second, short firstScore, short secondScore) {
      short lowScore;
      int lowIndex;
      int delta;
      int index;
      // order the pair so that lowIndex/lowScore belong to the smaller index
      if (first < second) {
         lowScore = firstScore;
         lowIndex = first;
         firstScore = secondScore;
         first = second;
         delta = -secondScore;
      } else {
         lowScore = secondScore;
         lowIndex = second;
         delta = secondScore;
      }

      // Each group of four entries owns 18 bytes, three for each of its six pairs. pairOffsets
      // picks where the lower index's pairs start, and the gap to the higher index picks the pair,
      // so both indices must lie in the same group of four.
      index = (index = lowIndex >> 2) * 18 + pairOffsets[lowIndex - (index << 2)] + (first - lowIndex - 1) * 3;
      if (lowScore > firstScore) {
         headToHeadStats[index] += 3;
      } else if (lowScore < firstScore) {
         headToHeadStats[index] -= 3;
      }

      headToHeadStats[index + 1] += (byte)(lowScore - firstScore);
      headToHeadStats[index + 2] += delta;
   }

   public static final boolean isComplete() {
      return (formatFlags & 14) == 14;
   }

   /**
    * first and second are already base offsets. Returns 0 or 1 for the side ahead on slots 1 and 2
    * summed, then 32 or 33 on slot 2 alone, and -1 when both tie.
    */
   public static final int compareTeams(int first, int second, int[] extra) {
      int extraFirst = 0;
      int extraSecond = 0;
      if (extra != null) {
         extraFirst = extra[0];
         extraSecond = extra[1];
      }

      int diff;
      if ((diff = teamStats[first + 1] + teamStats[first + 2] + extraFirst - (teamStats[second + 1] + teamStats[second + 2] + extraSecond)) > 0) {
         return 0;
      } else if (diff < 0) {
         return 1;
      } else if ((diff = teamStats[first + 2] - (teamStats[second + 2] + extraSecond)) > 0) {
         return 32;
      } else {
         return diff < 0 ? 33 : -1;
      }
   }

   private static final void pickOrder(int start, int end) {
      int used = 0;

      for (int slot = start; end != slot; slot++) {
         short bestPoints = -1;
         short bestDiff = -128;
         short bestFor = -1;
         int best = -1;

         for (int candidate = start; end != candidate; candidate++) {
            // The used mask is an int, so indices must stay below 32.
            if ((used & 1 << candidate) == 0) {
               int base = candidate * 7;
               short points = teamStats[base];
               short diff = teamStats[base + 6];
               short goalsFor = teamStats[base + 4];
               if (points > bestPoints) {
                  bestPoints = points;
                  bestDiff = diff;
                  bestFor = goalsFor;
                  best = candidate;
               } else if (points == bestPoints) {
                  bestPoints = points;
                  int later = candidate;
                  int earlier = best;
                  boolean headToHead = false;
                  if ((formatFlags & 2) != 0 && currentRound == groupRounds - 1) {
                     int row;
                     // Same pair layout as addHeadToHead. Candidates are scanned upward, so earlier is
                     // always the lower index, and a negative byte means the higher index came out
                     // ahead.
                     int pair = (row = earlier >> 2) * 18 + pairOffsets[earlier - (row << 2)] + (later - earlier - 1) * 3;
                     headToHead = headToHeadStats[pair] < 0 || headToHeadStats[pair + 1] < 0 || headToHeadStats[pair + 2] < 0;
                  }

                  if (headToHead || diff > bestDiff) {
                     bestDiff = diff;
                     bestFor = goalsFor;
                     best = candidate;
                  } else if (diff == bestDiff) {
                     bestDiff = diff;
                     if (goalsFor > bestFor) {
                        bestFor = goalsFor;
                        bestPoints = points;
                        best = candidate;
                     }
                  }
               }
            }
         }

         teamOrder[slot] = (byte)best;
         used |= 1 << best;
      }
   }

   /**
    * first and second are base offsets into seven-value rows: 0 points, 1 won, 2 drawn, 3 lost, 4
    * scored, 5 conceded, 6 difference. A win is worth 3 points and a draw 1.
    */
   private static final void updateStats(int first, int second, short firstGoals, short secondGoals) {
      teamStats[first + 4] += firstGoals;
      teamStats[first + 5] += secondGoals;
      teamStats[first + 6] += firstGoals;
      teamStats[first + 6] -= secondGoals;
      teamStats[second + 4] += secondGoals;
      teamStats[second + 5] += firstGoals;
      teamStats[second + 6] += secondGoals;
      teamStats[second + 6] -= firstGoals;
      if (firstGoals > secondGoals) {
         teamStats[first + 1]++;
         teamStats[first] += 3;
         teamStats[second + 3]++;
      } else if (secondGoals > firstGoals) {
         teamStats[second + 1]++;
         teamStats[second] += 3;
         teamStats[first + 3]++;
      } else {
         teamStats[second + 2]++;
         teamStats[second]++;
         teamStats[first + 2]++;
         teamStats[first]++;
      }
   }

   /**
    * Entry 0 stays fixed and the others rotate one place per round. Example: count 2 and currentRound
    * 1 give next 3, homeOrder {0,3}, awayOrder {2,1} and schedule {0,2,3,1}; bit 8 swaps each
    * pair.
    */
   private static final byte[] buildSchedule(int count) {
      int size = count << 1;
      byte[] homeOrder = new byte[count];
      byte[] awayOrder = new byte[count];
      byte[] schedule = new byte[size];
      // When currentRound is a multiple of size, next starts at size, which the loop wraps to 1.
      byte next = (byte)(size - currentRound % size);
      homeOrder[0] = 0;

      for (int k = 1; k < count; k++) {
         if (next == size) {
            next = 1;
         }

         homeOrder[k] = next++;
      }

      for (int k = count; k-- > 0; awayOrder[k] = next++) {
         if (next == size) {
            next = 1;
         }
      }

      for (int k = 0; k < count; k++) {
         int pos;
         if ((formatFlags & 8) != 0) {
            pos = k << 1;
            schedule[pos] = awayOrder[k];
            schedule[pos + 1] = homeOrder[k];
         } else {
            schedule[pos = k << 1] = homeOrder[k];
            schedule[pos + 1] = awayOrder[k];
         }
      }

      return schedule;
   }

   /**
    * Each entry takes six bytes: won, drawn, then scored and conceded as 16-bit big-endian values.
    */
   private static final int readStats(byte[] data, int pos) {
      for (int entry = 0; teamCount != entry; entry++) {
         short won = (short)(data[pos++] & 255);
         short drawn = (short)(data[pos++] & 255);
         short scored = (short)((data[pos++] & 255) << 8 | data[pos++] & 255);
         short conceded = (short)((data[pos++] & 255) << 8 | data[pos++] & 255);
         int base = entry * 7;
         teamStats[base + 1] = won;
         teamStats[base + 2] = drawn;
         teamStats[base + 4] = scored;
         teamStats[base + 5] = conceded;
         // Lost, points and difference are derived rather than stored, and losses assume currentRound
         // games played. Example: currentRound 5, won 3 and drawn 1 give lost 1 and 10 points.
         teamStats[base + 3] = (short)(currentRound - won - drawn);
         teamStats[base] = (short)(won * 3 + drawn);
         teamStats[base + 6] = (short)(scored - conceded);
      }

      return pos;
   }

   /**
    * Must write fields in the order readStats reads them. Won and drawn keep only their low byte.
    */
   private static final int writeStats(byte[] data, int pos) {
      for (int entry = 0; teamCount != entry; entry++) {
         int base = entry * 7;
         data[pos++] = (byte)teamStats[base + 1];
         data[pos++] = (byte)teamStats[base + 2];
         short scored;
         data[pos++] = (byte)((scored = teamStats[base + 4]) >> 8);
         data[pos++] = (byte)scored;
         short conceded;
         data[pos++] = (byte)((conceded = teamStats[base + 5]) >> 8);
         data[pos++] = (byte)conceded;
      }

      return pos;
   }

   private static final void compactPlayerRecords(boolean clearPending) {
      if (playerRecords == null) {
         return;
      }

      int length = playerRecords.length;
      int kept = 0;

      for (int k = 0; k < length; k++) {
         int entry = playerRecords[k];
         if (clearPending) {
            byte state;
            // Bits 20-22 hold the state. Unless it has bit 4 set or both low bits set, the state
            // is cleared here.
            if (((state = (byte)((entry & 7340032) >> 20)) & 4) != 4 && (state & 3) != 3) {
               entry &= -7340033;
            }
         }

         // keep only entries that still carry bits above the 20-bit key
         if ((entry & -1048576) != 0) {
            playerRecords[kept++] = entry;
         }
      }

      // Always allocates, so when no entry survives the result is an empty array rather than null.
      int[] compacted = new int[kept];
      System.arraycopy(playerRecords, 0, compacted, 0, kept);
      playerRecords = compacted;
   }

   private static final void updatePlayerRecords() {
      int currentBase = slotData[currentTeam][0];
      int otherBase = slotData[otherSlot][0];
      int extra = GameState.eventPlayers[0] != null ? GameState.eventCounts[0] + GameState.eventCounts[1] : 0;

      for (int k = 0; extra + 16 != k; k++) {
         int key;
         int bits;
         if (k < 16) {
            int flags;
            if ((flags = players[squadBase + k].cardState) == 0) {
               continue;
            }

            // The key is base times 16 plus slot, so it must fit the 20-bit key field.
            key = (currentBase << 4) + players[squadBase + k].code;
            int state;
            if ((flags & 4) != 4 && (flags & 3) != 3) {
               if ((flags & 16) != 0) {
                  state = 4;
               } else {
                  if ((flags & 1) != 0) {
                     flags |= 2;
                  }

                  if ((flags & 8) != 0) {
                     state = flags | 1;
                  } else {
                     state = flags & -2;
                  }
               }
            } else {
               state = 0;
            }

            // Clearing the 8 and 16 bits keeps the shifted state inside bits 20-22.
            bits = (state & -25) << 20;
         } else {
            Command player;
            if ((player = GameState.eventPlayers[k - 16]).side == currentTeam) {
               key = (currentBase << 4) + player.code;
            } else {
               key = (otherBase << 4) + player.code;
            }

            // Extra entries add one at bit 23 per hit, so bits 23 and up count them, while roster
            // entries rewrite only bits 20-22.
            bits = 8388608;
         }

         // entries are keyed by their low 20 bits; update a match or append a new one
         if (playerRecords != null) {
            int index = playerRecords.length;

            while (index-- > 0) {
               if ((playerRecords[index] & 1048575) == key) {
                  if (k < 16) {
                     playerRecords[index] &= -7340033;
                     playerRecords[index] |= bits;
                  } else {
                     playerRecords[index] += bits;
                  }
                  break;
               }
            }

            if (index < 0) {
               int[] old = playerRecords;
               // The array grows by one element per new key.
               playerRecords = new int[index = old.length + 1];
               System.arraycopy(old, 0, playerRecords, 0, index - 1);
               playerRecords[index - 1] = bits | key;
            }
         } else {
            playerRecords = new int[1];
            playerRecords[0] = bits | key;
         }
      }
   }

	private static final void addSimulatedScorers(final int[] matchResult, final int homeTeam, final int awayTeam) {
		// Nothing is recorded when the first two values are both zero, even if later values are
		// not zero.
		if (0 == matchResult[0] && 0 == matchResult[1]) {
			return;
		}
		int playerRecordCount = null == playerRecords ? 0 : playerRecords.length;
		final int baseA = teamInfo[homeTeam * 3];
		final int baseB = teamInfo[awayTeam * 3];
		for (int i = 0; i < 6; i++) {
			final int value = matchResult[i + 4];
			if (0 != value) {
				// Each side yields three keys: its base times 16, plus 10, 9 and 8. A base of 5
				// gives keys 90, 89 and 88 for its three values.
				final int key = i < 3 ? (baseA << 4) + 10 - i : (baseB << 4) + 10 - (i - 3);
				int j;
				for (j = 0; j < playerRecordCount; j++) {
					// Only the low 20 bits are compared, so the count bits never affect the match.
					if ((playerRecords[j] & 0xfffff) == key) {
						playerRecords[j] += value << 23;
						break;
					}
				}
				// When no key matches, the array grows by one and the new entry goes at the end,
				// so each key appears once.
				if (j == playerRecordCount) {
					final int[] oldEntries = playerRecords;
					++playerRecordCount;
					playerRecords = new int[playerRecordCount];
					if (0 != j) {
						System.arraycopy(oldEntries, 0, playerRecords, 0, j);
					}
					playerRecords[j] = key | value << 23;
				}
			}
		}
	}

	// orders the entries by descending count (bits 23 and up)
	private static final void sortScorers() {
		if (null == playerRecords) {
			return;
		}
		int e = playerRecords.length;
		while (e-- > 1) {
			int k = e;
			// Counts are read unsigned from bit 23. Each pass swaps any earlier entry with a
			// smaller count into position e, so the smallest count settles last. Equal counts are
			// never swapped.
			int m = playerRecords[e] >>> 23;
			while (k-- > 0) {
				final int p = playerRecords[k] >>> 23;
				if (m > p) {
					m = p;
					final int tmp = playerRecords[e];
					playerRecords[e] = playerRecords[k];
					playerRecords[k] = tmp;
				}
			}
		}
	}

	public static final void startBand(final int titleIndex, final int mode) {
		if (titleIndex != -1) {
			currentTitle = texts[titleIndex];
		}
		// bandTimer is the number of frames stepBand counts down, and bandHeight is the band
		// height.
		bandMode = mode;
		switch (bandMode) {
		case 1:
			bandTimer = 36;
			bandHeight = 21;
			break;
		case 2:
			bandTimer = 36;
			bandHeight = 17;
			break;
		case 3:
			bandTimer = 81;
			bandHeight = 26;
			break;
		case 4:
			bandTimer = 36;
			// In mode 4 the band is 33 pixels plus the height of the message text.
			bandHeight = 17 + textHeight(texts[bandTextId]) + 16;
			break;
		default:
			bandTimer = 54;
			bandHeight = 17;
			break;
		}
	}

	public static final void stepBand(int step, boolean checkPaused) {
		if (0 == bandTimer) {
			return;
		}
		// The band shows once bandTimer - frameShift drops to 36 or below. That is at frame 72 in mode 3,
		// frame 20 in mode 4 and frame 36 otherwise.
		final int frameShift = bandMode == 3 ? 36 : bandMode == 4 ? -16 : 0;
		int w;
		if (bandTimer - frameShift <= 36) {
			if (bandTimer - frameShift >= 32) {
				// The band opens over four frames and closes over the last four. With bandHeight 17 and
				// bandTimer - frameShift at 34, the height is 2 * 17 / 4 = 8.
				w = (36 - bandTimer + frameShift) * bandHeight / 4;
			} else if (4 < bandTimer) {
				w = bandHeight;
			} else {
				w = bandTimer * bandHeight / 4;
			}
			// The band is centered on y 88, half the 176 pixel screen height.
			final int top = 88 - (w >> 1);
			final int bottom = top + w;
			if (4 < bandTimer && bandTimer - frameShift < 32) {
				if (bandTimer - frameShift >= 27) {
					// The stripes grow by 128/5 per frame up to 128, then shrink the same way over
					// frames 9 to 5. They enter from the right above the band and from the left
					// below it.
					w = (32 - bandTimer + frameShift << 7) / 5;
				} else if (9 < bandTimer) {
					w = 128;
				} else {
					w = (bandTimer - 4 << 7) / 5;
				}
				graphics.setColor(13421772);
				graphics.fillRect(220 - w, top - 1, w, 1);
				graphics.fillRect(220 - w + 2, top - 3, w, 1);
				graphics.fillRect(0, bottom, w, 1);
				graphics.fillRect(0, bottom + 2, w - 2, 1);
				graphics.setColor(13369361);
				graphics.fillRect(220 - w + 1, top - 2, w, 1);
				graphics.fillRect(0, bottom + 1, w - 1, 1);
				// Text is drawn only while both the band and the stripes are fully open.
				if (9 < bandTimer && bandTimer - frameShift < 27) {
					switch (bandMode) {
					case 1:
						setFont(titleFont, titleFontMap);
						drawText("G O A L !", 110, 88, 3);
						setFont(smallFont, smallFontMap);
						break;
					case 3:
						w = top + (fontHeight | 1);
						final int y2 = bottom - 1 - fontHeight;
						graphics.drawImage(teamFlagImages[0], 15, w, 3);
						graphics.drawImage(teamFlagImages[1], 205, y2, 3);
						drawText(slotNames[0], 30, w, 4 | 2);
						drawText(slotNames[2], 190, y2, 8 | 2);
						break;
					case 4:
						setFont(titleFont, titleFontMap);
						drawText(currentTitle, 110, top + 8, 16 | 1);
						w = top + 16 + fontHeight;
						setFont(smallFont, smallFontMap);
						drawWrappedText(texts[bandTextId], '|', 110, w, 16 | 1, -1);
						break;
					case 5:
						graphics.setColor(GameState.cardColor);
						graphics.fillRect(106, 82, 8, 12);
						graphics.setColor(0);
						graphics.drawRect(105, 81, 9, 13);
						break;
					default:
						setFont(titleFont, titleFontMap);
						drawText(currentTitle, 110, 88, 3);
						setFont(smallFont, smallFontMap);
						break;
					}
				}
			}
		}
		if (!checkPaused || !GameState.paused) {
			// Mode 4 waits at frame 10 until one of the 0x1030 key bits is set for the current
			// team. The early return keeps the counter from moving.
			if (4 == bandMode && 10 == bandTimer && 0 == (keyState[4 + currentTeam] & 0x1030)) {
				leftSoftKey = 299;
				rightSoftKey = -1;
				return;
			}
			--bandTimer;
			if (16 == modeBit) {
				if (0 == bandTimer) {
					if (4 == bandMode) {
						if (0 == GameState.stageIndex || 7 == GameState.stageIndex
								|| 11 == GameState.stageIndex) {
							GameState.finishRound();
						}
					} else if (texts[398] == currentTitle) {
						GameState.lastStageIndex = GameState.stageIndex = ++GameState.stageIndex;
						GameState.stageMarker = GameState.stageIndex;
						// Stages past 7 end the game instead of loading another stage.
						if (7 < GameState.stageIndex) {
							GameState.endGame();
						} else {
							GameState.nextStage();
						}
					}
				} else if (27 == bandTimer && texts[398] == currentTitle) {
					Navigator.play(5, false);
				}
			}
		}
	}

	/*
	 * Sets the visible range of aboutRows entries starting at the given index.
	 * @param first the first visible index.
	 */
	private static final void setVisibleRange(final int first) {
		firstVisible = first;
		int j, upperBound;
		// Odd entries of aboutRows are compared. The range ends at the first entry whose value
		// exceeds the starting entry's value, or at ABOUT_ROW_COUNT when none does.
		for (upperBound = aboutRows[(firstVisible << 1) + 1], j = firstVisible; j < ABOUT_ROW_COUNT; j++) {
			if (aboutRows[(j << 1) + 1] > upperBound) {
				lastVisible = j;
				break;
			}
		}
		if (j == ABOUT_ROW_COUNT) {
			lastVisible = ABOUT_ROW_COUNT;
		}
	}

	/*
	 * Same as setVisibleRange but from the last visible index.
	 * @param last the last visible index.
	 */
	private static final void setVisibleRangeDown(final int last) {
		lastVisible = last;
		int j, lowerBound;
		// This needs last of at least 1, since it reads the value of entry last - 1. The range
		// starts just after the nearest earlier entry with a smaller value, or at 0.
		for (lowerBound = aboutRows[(lastVisible << 1) - 1], j = lastVisible; j-- > 0;) {
			if (aboutRows[(j << 1) + 1] < lowerBound) {
				firstVisible = j + 1;
				break;
			}
		}
		if (j < 0) {
			firstVisible = 0;
		}
	}

	private static final void advanceSelection(final int total, final int step, final int rowCount,
			final boolean stayAtEnd) {
		if (0 != (keyState[4] & 0x2008)) {
			// next column, wrapping within the current row
			if (0 == ++selectedIndex % step) {
				selectedIndex -= step;
			} else if (selectedIndex >= total) {
				// A partial last row wraps to its first item. With total 7 and step 3, moving
				// right from 6 gives 7, and 7 - 7 % 3 brings it back to 6.
				selectedIndex -= total % step;
			}
		} else if (0 != (keyState[4] & 0x804)) {
			// previous column, wrapping within the current row
			if (0 != selectedIndex % step) {
				--selectedIndex;
			} else if ((selectedIndex += step - 1) >= total) {
				selectedIndex = total - 1;
			}
		} else if (0 != (keyState[4] & 0x8203)) {
			// row change, scrolling the three visible rows
			if (0 != (keyState[4] & 0x201)) {
				if (selectedIndex >= step) {
					if ((selectedIndex -= step) < firstVisible) {
						firstVisible -= step;
					}
				} else {
					// Wrapping up from the first row lands in the last row. If that column is past
					// total, the selection takes the last item, or the same column one row higher
					// when there are three rows or fewer and stayAtEnd is false.
					if ((selectedIndex += step * (rowCount - 1)) >= total) {
						if (stayAtEnd || rowCount > 3) {
							selectedIndex = total - 1;
						} else {
							selectedIndex -= step;
						}
					}
					// With more than three rows, the list scrolls so the last three rows are
					// visible.
					if (rowCount > 3) {
						firstVisible = (rowCount - 3) * step;
					}
				}
			} else if ((selectedIndex += step) < total) {
				if (selectedIndex >= lastVisible) {
					firstVisible += step;
				}
			} else if (!stayAtEnd && rowCount <= 3 || selectedIndex >= rowCount * step) {
				selectedIndex %= step;
				firstVisible = 0;
			} else {
				selectedIndex = total - 1;
				if (rowCount > 3) {
					firstVisible = (rowCount - 3) * step;
				}
			}
			// Only vertical moves reset the visible window, which is always three rows wide.
			lastVisible = firstVisible + step * 3;
		}
	}

	/**
	 * Draws a 15 pixel high title bar with its end caps.
	 */
	private static final void drawTitleBar(final int y, final int x, final int width, final boolean showLeft) {
		graphics.setColor(13421772);
		graphics.fillRect(0, y, 220, 15);
		graphics.setColor(7829367);
		graphics.fillRect(0, y, 220, 1);
		graphics.fillRect(0, y + 15 - 1, 220, 1);
		graphics.setColor(2236962);
		if (showLeft) {
			graphics.drawImage(titleBarCapImage, x, y, 16 | 4);
			graphics.fillRect(x + 11, y + 2, width, 11);
			// Transforms 3, 2 and 1 are the Sprite rotate-180, mirror and mirror-rotate-180
			// values. The right end always mirrors the left at 209 - x, where 11 is the cap width.
			graphics.drawRegion(titleBarCapImage, 0, 0, 11, 15, 3, x + 11 + width, y, 16 | 4);
		}
		graphics.drawRegion(titleBarCapImage, 0, 0, 11, 15, 2, 209 - x, y, 16 | 4);
		graphics.fillRect(209 - x - width, y + 2, width, 11);
		graphics.drawRegion(titleBarCapImage, 0, 0, 11, 15, 1, 198 - x - width, y, 16 | 4);
	}

	/*
	 * Draws the standard divider lines.
	 */
	private static final void drawDivider(final int y) {
		graphics.setColor(6710869);
		graphics.fillRect(0, y, 220, 3);
		graphics.setColor(15658734);
		graphics.fillRect(0, y + 1, 220, 1);
	}

	/*
	 * Draws a button bar in one of three styles (0 normal, 1 highlighted, 2 disabled).
	 */
	private static final void drawButton(final int style, final int x, final int y, final int bodyWidth,
			final int capWidth, final boolean mirrored) {
		Image left;
		Image right;
		int C_DIM, C_LIGHT2, C_LIGHT1, C_STAND, C_HILITE;
		switch (style) {
		case 1:
			left = brightLeftImage;
			right = brightRightImage;
			C_DIM = 15658734;
			C_LIGHT2 = 12255317;
			C_LIGHT1 = 14483558;
			C_STAND = 16716168;
			C_HILITE = 10027076;
			break;
		case 2:
			left = dimLeftImage;
			right = dimRightImage;
			C_DIM = 1118481;
			C_LIGHT2 = 4473924;
			C_LIGHT1 = 5592405;
			C_STAND = 6710886;
			C_HILITE = 3355443;
			break;
		default:
			left = normalLeftImage;
			right = normalRightImage;
			C_DIM = 2236962;
			C_LIGHT2 = 11184810;
			C_LIGHT1 = 13421772;
			C_STAND = 15658734;
			C_HILITE = 7829367;
			break;
		}
		final int totalWidth = bodyWidth + capWidth;
		// Mirrored bars extend left from x, so the fill starts totalWidth pixels before x and the
		// cap strip starts capWidth pixels before x.
		int c = mirrored ? capWidth : 0;
		int start = mirrored ? x - totalWidth : x;

		graphics.setColor(C_DIM);
		graphics.fillRect(start, y, totalWidth, 1);
		graphics.setColor(C_LIGHT2);
		graphics.fillRect(start, y + 1, totalWidth, 8);
		graphics.setColor(C_LIGHT1);
		graphics.fillRect(start, y + 3, totalWidth, 5);
		graphics.setColor(C_STAND);
		graphics.fillRect(start, y + 4, totalWidth, 2);
		graphics.setColor(C_LIGHT2);
		graphics.fillRect(x - c, y + 5, capWidth, 1);
		graphics.setColor(C_HILITE);
		graphics.fillRect(x - c, y + 6, capWidth, 5);
		graphics.fillRect(start, y + 9, totalWidth, 2);
		graphics.setColor(C_DIM);
		graphics.fillRect(start, y + 11, totalWidth, 1);
		if (!mirrored) {
			graphics.drawImage(left, start + capWidth, y, 16 | 4);
			graphics.drawImage(right, start + totalWidth, y, 16 | 4);
		} else {
			// mirrored caps for a bar anchored at its right edge
			graphics.drawRegion(left, 0, 0, 13, 12, 2, x - 13 - capWidth, y, 16 | 4);
			graphics.drawRegion(right, 0, 0, 10, 12, 2, start - 10, y, 16 | 4);
		}
	}

	/*
	 * Draws the scrolling arrows.
	 */
	private static final void drawScrollArrows(
			final int total, final int x, final int topY, final int bottomY, final int flags) {
		if (firstVisible > 0) {
			// Transform 1 flips the down arrow vertically to make the up arrow.
			graphics.drawRegion(scrollArrowImage, 0, 0, 9, 6, 1, x, topY, 0x10 | flags);
		}
		if (lastVisible < total) {
			graphics.drawImage(scrollArrowImage, x, bottomY, 0x10 | flags);
		}
	}

	/*
	 * Draws the item selector arrows.
	 * @param index index
	 * @param x x of the left arrow
	 * @param x2 x of the right arrow
	 * @param y y
	 */
	private static final void drawSelector(final int index, final int x, final int x2, final int y) {
		final short active = (short) (index == selectedIndex ? 1 : 0);
		graphics.setClip(x, y, 8, 6);
		// The card face holds two 8 pixel frames side by side. For the selected row, the image is
		// shifted 8 pixels left so the clip shows the second frame.
		graphics.drawImage(selectorImage, x - (active << 3), y, 16 | 4);
		// The clip is reset to the full 220 by 176 screen, not to any earlier clip.
		graphics.setClip(0, 0, 220, 176);
		graphics.drawRegion(selectorImage, active << 3, 0, 8, 6, 2, x2, y, 16 | 4);
	}

	/*
	 * Fills the screen with a color, fading to another color at the top and bottom edges.
	 * @param color the fill color
	 * @param topColor the color at the outer edges
	 */
	private static final void drawGradientBackground(final int color, final int topColor) {
		backgroundColor = color;
		int r0 = topColor >> 16 & 0xff;
		int g0 = topColor >> 8 & 0xff;
		int b0 = topColor & 0xff;
		int rDelta = (color >> 16 & 0xff) - r0;
		int gDelta = (color >> 8 & 0xff) - g0;
		int bDelta = (color & 0xff) - b0;
		int t, r, g, b;
		for (int y = 0; y < 25; y++) {
			// t runs from 0 to 245 in 256ths, so the innermost edge row stays just short of color.
			// With r0 at 0 and a red delta of 200, row 12 gives t 122 and red 95.
			t = (y << 8) / 25;
			r = (t * rDelta >> 8) + r0;
			g = (t * gDelta >> 8) + g0;
			b = (t * bDelta >> 8) + b0;
			graphics.setColor(r, g, b);
			graphics.fillRect(0, y, 220, 1);
			// The bottom edge mirrors the top over rows 175 down to 151. The middle 126 rows, 25
			// to 150, are filled below.
			graphics.fillRect(0, 175 - y, 220, 1);
		}
		graphics.setColor(color);
		graphics.fillRect(0, 25, 220, 126);
	}

	/*
	 * Draws the band framing the item list.
	 */
	private static final void drawListBand() {
		// drawItemList erases its rows with backgroundColor, so this also sets the erase color.
		backgroundColor = 7829367;
		drawHighlightBand(listTop, listTop + (lastVisible - firstVisible) * 12, (byte) 0);
	}

	/*
	 * Draws a single row of text.
	 * @param labelIndex text index
	 */
	private static final void drawTextRow(final int labelIndex, final int y) {
		setFont(titleFont, titleFontMap);
		drawText(texts[labelIndex], 110, y, 3);
		setFont(smallFont, smallFontMap);
	}

	/*
	 * Draws the header row with a titlebar above the list.
	 * @param labelIndex text index
	 */
	private static final void drawHeaderRow(final int labelIndex) {
		int rowY = listTop - 15;
		rowY -= 3;
		// The title bar sits 21 pixels above the list, or textBoxHeight + 28 pixels above it when textBoxHeight is
		// set.
		if (textBoxHeight != 0) {
			rowY -= textBoxHeight + 8 + 2;
		} else {
			rowY -= 3;
		}
		drawTitleBar(rowY, 5, 11, true);
		setFont(titleFont, titleFontMap);
		drawText(texts[labelIndex], 110, rowY + 7, 3);
		setFont(smallFont, smallFontMap);
	}

	/*
	 * Stores a two-bit value in the low bits of entry 239.
	 * @param value the value to set.
	 */
	private static final void setLanguageItemAction(final int value) {
		// Entry 239 is the flags short of item 79 (79 * 3 + 2), so this sets that item's bits 0
		// and 1. value is not masked and must be 0 to 3, or higher flag bits change.
		menuItems[239] &= ~3;
		menuItems[239] = (short) (menuItems[239] | value);
	}

	/*
	 * Sets the level bits of an item.
	 * @param itemId the item
	 * @param level the level to set
	 */
	private static final void setItemTarget(final int itemId, final int level) {
		final int offset = itemId * 3 + 2;
		int n = menuItems[offset];
		n &= ~(0x7f << 4);
		// level is not masked. Anything over 127 spills into the higher flag bits, including the
		// disabled bit 15.
		n |= level << 4;
		menuItems[offset] = (short) n;
	}

	/*
	 * Sets the label index of an item.
	 * @param itemId the item
	 * @param index the index to set
	 */
	private static final void setItemLabel(final int itemId, final int index) {
		menuItems[itemId * 3] = (short) index;
	}

	/*
	 * Sets the disabled flag of an item.
	 * @param itemId the item to set the flag for.
	 * @param locked true to disable the item.
	 */
	private static final void setItemLocked(final int itemId, final boolean locked) {
		final int offset = itemId * 3 + 2;
		if (locked) {
			menuItems[offset] |= 0x8000;
		} else {
			menuItems[offset] &= ~0x8000;
		}
	}

	/*
	 * Sets the level of an item, or level 28 when any of the mask bits is set.
	 */
	private static final void setItemStatus(final int itemId, final byte mask, final int level) {
		if (0 == (saveFlags & mask)) {
			setItemTarget(itemId, level);
		} else {
			setItemTarget(itemId, 28);
		}
	}

	/*
	 * Loads the items of the menu.
	 * @param initialTop the first y, or -1 to center the list
	 */
	private static final void loadItems(final int initialTop) {
		// -1 marks the compact form: item count followed by one item id for all rows
		boolean compactForm = currentMenu[0] == -1;
		short v;
		if (compactForm) {
			compactMenu = true;
			itemCount = currentMenu[1];
			v = currentMenu[2];
			// The compact script is replaced by its expanded form, so a later call reads it as the
			// plain form.
			currentMenu = new short[itemCount];
			for (int i = 0; i < itemCount; i++) {
				currentMenu[i] = v;
			}
		} else {
			compactMenu = false;
			itemCount = currentMenu.length;
		}
		rowIndents = new byte[itemCount];
		selectedIndex = 0;
		// Selection starts on the first enabled item. Each disabled item at the front pushes it
		// one further, and with all items disabled it ends at itemCount.
		for (int i = 0; i < itemCount; i++) {
			final int offset = currentMenu[i] * 3;
			if (selectedIndex == i) {
				if (0 == (menuItems[offset + 2] & 0x8000)) {
					if (0 != (menuItems[offset + 2] & 1)) {
						// This is the cap width drawItemList uses: 4 for items with a value, 20
						// otherwise.
						rowIndents[i] = 4;
					} else {
						rowIndents[i] = 20;
					}
				} else {
					selectedIndex++;
					rowIndents[i] = 0;
				}
			} else {
				rowIndents[i] = 0;
			}
		}
		// The bound check keeps the lookup inside currentMenu when every item is disabled.
		if (selectedIndex < itemCount && 1 != (menuItems[currentMenu[selectedIndex] * 3 + 2] & 3)) {
			leftSoftKey = 299;
		} else {
			leftSoftKey = -1;
		}
		int additionalHeight = 0;
		firstVisible = 0;
		if (80 == currentState) {
			visibleRows = 5;
		} else {
			visibleRows = 8;
		}
		if (itemCount > visibleRows) {
			lastVisible = firstVisible + visibleRows;
			additionalHeight = visibleRows;
		} else {
			lastVisible = itemCount;
			additionalHeight = itemCount;
		}
		if (initialTop == -1) {
			// The subtraction binds before the shift, so five rows give (176 - 60) >> 1 = 58.
			listTop = 176 - additionalHeight * 12 >> 1;
		} else {
			listTop = initialTop;
		}
	}

	private static final void drawDemoLabel() {
		if (demoMode) {
			// The bar is anchored at the right screen edge and extends 90 pixels left.
			drawButton(0, 220, demoLabelY, 90, 0, true);
			drawText(texts[140], 208, labelY, 10);
		}
	}

	private static final void drawItemList(final String[] customLabels) {
		String[] t = customLabels == null ? texts : customLabels;
		int y = listTop;
		for (int i = firstVisible; i < lastVisible; i++) {
			final int offset = currentMenu[i] * 3;
			byte rowCapWidth = rowIndents[i];
			byte activeCapWidth;
			int rowBodyWidth;
			if (0 != (menuItems[offset + 2] & 1)) {
				activeCapWidth = 4; // cap width when highlighted
				rowBodyWidth = 206;
			} else {
				activeCapWidth = 20;
				rowBodyWidth = 175;
			}
			byte style;
			if (0 != (menuItems[offset + 2] & 0x8000)) {
				style = 2;
			} else if (i == selectedIndex) {
				rowCapWidth = activeCapWidth;
				style = 1;
			} else {
				rowCapWidth = 0;
				style = 0;
			}
			graphics.setColor(backgroundColor);
			// erase bar
			graphics.fillRect(0, y, 220, 12);
			drawButton(style, 0, y, rowBodyWidth, rowCapWidth, false);
			int index = 0;
			if (null == customLabels) {
				// When customLabels is given, the label index starts at 0, so rows show customLabels[0], or customLabels[i] in
				// the compact form.
				index = menuItems[offset];
			}
			if (compactMenu) {
				index += i;
			}

			drawText(t[index], rowCapWidth + 12, y + 6, 4 | 2);
			if (0 != (menuItems[offset + 2] & 1)) {
				drawSelector(i, 99, 179, y + 3);
				final int level = menuItems[offset + 2] >> 4 & 0x7f;
				String text;
				if (menuItems[offset + 1] != -1) {
					// The level selects an entry of settingValues, which is added to the label base or
					// shown as a plain number.
					text = texts[menuItems[offset + 1] + settingValues[level]];
				} else {
					text = String.valueOf(settingValues[level]);
				}
				drawText(text, 143, y + 6, 3);
			}
			// The cap width drawn for each row is kept in rowIndents.
			rowIndents[i] = rowCapWidth;
			y += 12;
		}
		if (80 == currentState) {
			visibleRows = 5;
		} else {
			visibleRows = 8;
		}
		if (itemCount > visibleRows) {
			drawScrollArrows(itemCount, 210, listTop - 6, y, 4);
		}
	}

	/**
	 * Draws the lines above top and below bottom, with optional corner images.
	 */
	private static final void drawHighlightBand(final int top, final int bottom, final byte flags) {
		graphics.setColor(15658734);
		graphics.fillRect(0, top - 3, 220, 1);
		graphics.fillRect(0, bottom + 2, 220, 1);
		graphics.setColor(13421772);
		graphics.fillRect(0, top - 2, 220, 2);
		graphics.fillRect(0, bottom, 220, 2);
		if (0 != (flags & 1)) {
			graphics.drawImage(bandCornerImage, 0, bottom + 3, 32 | 4);
		}
		if (0 != (flags & 2)) {
			graphics.drawRegion(bandCornerImage, 0, 0, 12, 12, 3, 208, top - 3, 16 | 4);
		}
	}

	/*
	 * Draws one framed cell of the slot sheet.
	 */
	private static final void drawTeamFlag(final int x, final int y, final int frame, final int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, 16, 10);
		graphics.setClip(x + 1, y + 1, 15, 9);
		// flagStrip is a vertical strip of 9 pixel frames, and the clip shows only the chosen
		// frame.
		graphics.drawImage(flagStrip, x + 1, y + 1 - frame * 9, 16 | 4);
		graphics.setClip(0, 0, 220, 176);
	}

	/*
	 * Draws a team's flag and name, and optionally its stats pentagon.
	 * @param slotIndex the index of the slot
	 * @param y y
	 * @param alignment selects the left or right side
	 * @param showSelection whether the selected entry is shown instead of the slot
	 * @param showStats whether the stats pentagon is drawn
	 */
	private static final void drawTeamInfo(final int slotIndex, final int y, int alignment, final boolean showSelection,
			final boolean showStats) {
		int lineColor;
		int x, x2;
		int textAnchor;
		// The left side is used for slot 0 when source is -1, or whenever source is 4. Otherwise
		// the text is right-aligned on the right side.
		if (-1 == alignment && 0 == slotIndex || 4 == alignment) {
			x = 10;
			x2 = 32;
			lineColor = 13369361;
			textAnchor = 4;
		} else {
			x = 193;
			x2 = 188;
			lineColor = 2285055;
			textAnchor = 8;
		}
		String name;
		int stats;
		if (showSelection) {
			// entryData holds five ints per entry, and entryNames holds two strings per entry with
			// the name at the odd index.
			drawTeamFlag(x, y, entryData[selectedIndex * 5 + 1], 7829367);
			name = entryNames[(selectedIndex << 1) + 1];
			stats = entryData[selectedIndex * 5 + 3];
		} else {
			graphics.drawImage(teamFlagImages[slotIndex], x, y, 16 | 4);
			name = slotNames[(slotIndex << 1) + 1];
			stats = slotData[slotIndex][3];
		}
		drawText(name, x2, y + 5, textAnchor | 2);
		// five 4-bit stats drawn as a pentagon around (110, 60)
		if (showStats) {
			graphics.setColor(lineColor);
			// Each 4-bit stat s gives a radius of 3s + 19, from 19 to 64. Since statChartLayout is scaled by
			// 64, a stat of 15 reaches the full vector. Starting from point 4 (bits 16-19) closes
			// the outline.
			final int radius = 3 * (stats >> 16 & 0xF) + 19;
			int prevX = 110 + (radius * statChartLayout[4][1] >> 6);
			int prevY = 60 + (radius * statChartLayout[4][2] >> 6);
			for (int i = 0; i < 5; i++) {
				final int pointRadius = 3 * (stats >> (i << 2) & 0xF) + 19;
				final int px = 110 + (pointRadius * statChartLayout[i][1] >> 6);
				final int py = 60 + (pointRadius * statChartLayout[i][2] >> 6);
				graphics.drawLine(prevX, prevY, px, py);
				prevX = px;
				prevY = py;
			}
		}
	}

	/*
	 * Draws a "left - right" score at the given row.
	 */
	private static final void drawScoreLine(final int y, final int left, final int right) {
		drawText("-", 110, y + 6, 3);
		// The numbers are right- and left-aligned 7 pixels either side of the centered dash.
		drawText(String.valueOf(left), 103, y + 6, 8 | 2);
		drawText(String.valueOf(right), 117, y + 6, 4 | 2);
	}

    private static final void drawPanel(int x, int y, int w, int h)
    {
        graphics.setColor(0x444444);
        graphics.fillRect(x, y, w, h);

        graphics.setColor(0xEEEEEE);
        graphics.drawRect(x-2, y-3, w+3, h+5);

        graphics.setColor(0x889988);
        graphics.drawRect(x-1, y-2, w+1, h+3);
        graphics.fillRect(x-1, y-1, w+1, 1);
        graphics.fillRect(x-1, y+h, w+1, 1);
    }

	private static final void drawStatsBackdrop()
    {
		drawPanel(72, 35, 75, 44);
        graphics.drawImage(pentagonImage, 110, 60, 3);
        for(int i=0; i<5; ++i)
            drawText(texts[statChartLayout[i][0]], 110 + statChartLayout[i][1] + statChartLayout[i][3], 60 + statChartLayout[i][2] + statChartLayout[i][4], 0x21);
    }
	
	private static final boolean isGoalkeeper(Command cmd)
	{
		return (cmd.code==0) || ((cmd.code>=11) && (cmd.positionMask==1));
	}
	
	private static final void drawPlayerStats(byte[] mainStats, byte[] compareStats, int spokeColumn, boolean goalkeeper) {
        int x0, y0;
        // spokeColumn picks the statChartLayout columns: spokeColumn..spokeColumn+1 are the spoke direction and
        // spokeColumn+2..spokeColumn+3 the label offset. A spokeColumn of 5 needs rows with at least nine columns.
        if(spokeColumn == 1)
        {
            x0 = 110;
            y0 = 58;

            drawPanel(72, 34, 75, 44);
            graphics.drawImage(pentagonImage, 110, 58, 3);
        }
        else
        {
            x0 = 189;
            y0 = 59;
            
            drawPanel(160, 34, 57, 50);
            graphics.drawImage(sidePentagonImage, 189, 59, 3);
        }
        
        // Labels
        for(int i=0; i<5; ++i)
            drawText(texts[(i==2&&goalkeeper)?0x33:statChartLayout[i][0]], x0+statChartLayout[i][spokeColumn]+statChartLayout[i][spokeColumn+2], y0+statChartLayout[i][spokeColumn+1]+statChartLayout[i][spokeColumn+3], 0x21);

        // Stat polygon: first the main values, then the compared ones in the highlight color
        byte[] cur = mainStats;
        graphics.setColor(0xDD0011);
        for(;;)
        {
        	// Each point lies on a spoke. The radius is v*3+19, so a value of 0 gives 19 and 10
        	// gives 49. The spoke direction from statChartLayout is in 1/64 units, so a component of 64
        	// moves the full radius. The pen starts at spoke 4 so that the five lines close the
        	// polygon.
        	int x = x0+(((cur[4]*3)+0x13)*statChartLayout[4][spokeColumn]>>6);
            int y = y0+(((cur[4]*3)+0x13)*statChartLayout[4][spokeColumn+1]>>6);

            for(int spokeIndex=0; spokeIndex<5; ++spokeIndex)
            {
                // With goalkeeper set, spoke 2 shows stat 5 instead of stat 2, matching the label swapped
                // to string 0x33 above.
                final int nextX = x0+((((((spokeIndex==2&&goalkeeper)?cur[5]:cur[spokeIndex])*3)+0x13)*statChartLayout[spokeIndex][spokeColumn])>>6);
                final int nextY = y0+((((((spokeIndex==2&&goalkeeper)?cur[5]:cur[spokeIndex])*3)+0x13)*statChartLayout[spokeIndex][spokeColumn+1])>>6);
                graphics.drawLine(x, y, nextX, nextY);
                x = nextX;
                y = nextY;
            }
            
            // The same array passed as both a and b is drawn once. A null b stops after the main
            // polygon. A null a is not allowed.
            if(cur == compareStats) break;
            if(compareStats == null) break;

            cur = compareStats;
            graphics.setColor(highlightColor);
        }
    }

    private static final void drawFormation(int teamSide, int x, int y, int blinkMask, boolean mirrorX) {
        final int[] markerLayout = teamFormations[teamSide];
        // Each team owns 16 consecutive players (id<<4), of which the first 11 are placed on the
        // wheel.
        final int base = teamSide<<4;

        // Frame drawn as four mirrored quarters
        graphics.drawRegion(formationPitchImage, 0, 0, 38, 25, 0, x+1, y+1, 32|8);
        // Transforms 2, 1 and 3 are horizontal mirror, vertical mirror and 180° rotation. Their
        // anchors are flipped to match, so the four 38x25 quarters meet at (x, y).
        graphics.drawRegion(formationPitchImage, 0, 0, 38, 25, 2, x, y+1, 32|4);
        graphics.drawRegion(formationPitchImage, 0, 0, 38, 25, 1, x+1, y, 16|8);
        graphics.drawRegion(formationPitchImage, 0, 0, 38, 25, 3, x, y, 16|4);

        // markerLayout holds three ints per marker: x offset, y offset and a mask whose lowest set bit
        // picks the 7-pixel frame. That makes 33 entries for 11 markers. mirrorX mirrors only the x
        // offset.
        for(int i=0, j=0; i<11; ++i)
        {
            final int ix = x-3 + (mirrorX?-markerLayout[j++]:+markerLayout[j++]);
            final int iy = y-3 + -markerLayout[j++];

            final int markerFrame;
            // A marker whose bit is set in blinkMask shows frame 4 while bit 2 of tickCount is clear,
            // so it blinks every four frames.
            if(((tickCount&4) != 0) || ((blinkMask&(1<<i)) == 0))
                markerFrame = positionGroup(markerLayout[j+0]);
            else
                markerFrame = 4;
            ++j;

            graphics.setClip(ix, iy, 7, 7);
            graphics.drawImage(playerMarkerImage, ix-(markerFrame*7), iy, 4|16);
            
            if(players[base+i].unavailable)
            {
            	graphics.setColor(0x000000);
            	graphics.drawLine(ix, iy, ix+7, iy+7);
            }
        }
        // The full 220x176 clip must be restored, or later drawing stays cut to the last 7x7
        // marker.
        graphics.setClip(0, 0, 220, 176);
    }

    private static final void drawPositionTag(int positionBit, int x, int y) {
        graphics.setColor(0x334433);
        graphics.fillRect(x,    y, 22, 11);

        // i is expected to hold a single bit. Any other value takes its label from string 0.
        graphics.setColor(positionColors[positionGroup(positionBit)]);
        graphics.fillRect(x, y+9, 22, 2);

        drawText(texts[(1==positionBit)?0x13b:(2==positionBit)?0x138:(4==positionBit)?0x13d:(8==positionBit)?0x13a:(0x10==positionBit)?0x13e:(0x20==positionBit)?0x13c:(0x80==positionBit)?0x13f:(0x40==positionBit)?0x139:0], x+11, y+5, 3);
    }

    private static final void updateScroll()
    {
        // The visible window is six rows of 16. Moving past either end wraps to the other page,
        // with the selection on its far row.
        if((keyState[4]&(0x0200|0x0001)) != 0)
        {
        	if(--selectedIndex < firstVisible)
        	{
	        	if(firstVisible<=0)	// wrap to the last page
        		{
        			lastVisible = 16;
        			firstVisible = 10;
        			selectedIndex = lastVisible-1;
        		} else
	        	{
	        		--firstVisible;
	        		--lastVisible;
        		}
        	}
        }
        else if((keyState[4]&(0x8000|0x0002)) != 0)
        {
            if(++selectedIndex >= lastVisible)
            {
                if(lastVisible<16)
                {
                	++firstVisible;
                	++lastVisible;
            	}else		// wrap to the first page
                {
            		firstVisible = 0;
	                lastVisible = 6;
	                selectedIndex = 0;
                }
            }
        }
    }
	
    private static final void drawItemList(byte flags) {
        final int idx = selectedIndex + squadBase;

        if(0 != dirtyFlags)
        {
        	if((flags&4) != 0)
        	{
        		drawTitleBar(12, 17, 42, false);
        		drawText(sparePoints+" "+texts[0x1b], 190, 19, 10);
        	}
        	else
        	{
                drawTitleBar(12, 17, 23, false);
        		drawTeamInfo(currentTeam, 14, 8, false, false);
        	}
        }

        if(0 != dirtyFlags)
        {
        	graphics.setColor(0xeeeeee);
        	graphics.fillRect(3, 81, 111, 68);
        }
        if(0 != dirtyFlags)
        {
            drawScrollArrows(16, 110, 73, 70+81, 8);

            if(((flags&2)!=0)&&(-1!=chosenMember))
            {
                drawPlayerStats(players[squadBase+chosenMember].skills, players[idx].skills, 5, isGoalkeeper(players[squadBase+chosenMember])||isGoalkeeper(players[idx]));
            }
            else
            {
            	drawPlayerStats(players[idx].skills, null, 5, isGoalkeeper(players[idx]));
            }
            
            graphics.setColor(0xcccccc);
            graphics.fillRect(172, 106, 33, 48+1);
        	graphics.setColor(0xeeeeee);
        	graphics.drawRect(172, 105, 32, 49+1);
        }
        if(0 != dirtyFlags)
        {
            int y = 81+26;
            drawPositionTag(players[idx].positionMask, 177, y);
            // Up to three more slots from the mask, gray boxes for the rest
            for(int i=0, j=0; i<3; ++j)
            {
                // Once all eight mask bits are scanned, gray boxes pad the column so three extra
                // slots are always drawn.
                if(j >= 8)
                {
                    y += 12;
                    graphics.setColor(0x777777);
                    graphics.fillRect(177, y, 22, 11);
                    ++i;
                    continue;
                }
                final int f = players[idx].extraPositions&(1<<j);
                if(0 == f)
                    continue;

                y += 12;
                drawPositionTag(f, 177, y);
                ++i;
            }
        }

        int x0 = 16, x1 = 39, x2 = 42;
        if(0 != (flags&4))
        {
        	x0 = 4;
            x1 = 27;
            x2 = 30;
        }
        int y = 82;
        for(int i=firstVisible; i<lastVisible; ++i) {
            final int index = squadBase+i;
            
            if(0 != dirtyFlags)
            {
	            final int stripe = (i&1)!=0? 0x444444: 0x777777;
	            int c;
	            
	            if(selectedIndex != i) {
	                if(((flags&2) != 0)&&(chosenMember==i))
	                    c = 0xDD0011;
	                else c = ((i&1)!=0)? (i<11? 0x777777: 0x668866): (i<11? 0xcccccc: 0x99DD88);
	            }else {
	                c = highlightColor;
	                Command swapPartner;
	                if(((flags&2) != 0) && (null != (swapPartner = players[idx].partner))) {
	                    
	                	graphics.setColor(0xeeeeee);
	                    graphics.fillRect(63, 13, 95, 11 + 2);
		            
		                final int sx = 64;
		                drawPositionTag(swapPartner.positionMask, sx, 14);
		                graphics.setColor((selectedIndex<11)?0x99DD88: 0xcccccc);
		                graphics.fillRect(sx+22+1, 14, 69+1, 11);
		                drawText(swapPartner.playerName, 122, 19, 3);
	                }
	            }
                graphics.setColor(stripe);
                if(0 != (flags&4))
                {
                	graphics.fillRect(102, y, 11, 11);
                    int sum=0;
                    // Sums stats 0 through 5, the same six values the preview polygon reads.
                    for(int j=6; j-->0; )
                        sum += players[index].skills[j];
                    drawText(String.valueOf(sum), 107, y+5, 3);
                }
                else
                {
                    graphics.fillRect(4, y, 11, 11);
                }

	            if(i<11)
	            {
	                // Rows below 11 take the slot from the team's formation, which is the third
	                // int of each marker triple used by drawFormation. Bench rows use the player's own
	                // slot type.
	                drawPositionTag(teamFormations[currentTeam][(i*3)+2], x0, y);
	            }
	            else
	            {
	                drawPositionTag(players[index].positionMask, x0, y);
	            }
                graphics.setColor(c);
	            graphics.fillRect(x1, y, 75-1, 11);
	            drawText(players[index].playerName, x2, y+5, 6);
			}
            if(0 != (flags&1)) {
                final byte playerState = players[index].cardState;
                // Tests run from highest priority down, so bit 0x10 wins over bit 4. The icon
                // value is a bit set read below. 2 is solid red and 3 is blinking red. 4 is solid
                // yellow and 5 is blinking yellow. 21 adds a solid second marker, and 29 makes
                // both markers blink.
                final int icon;
                if(0 == playerState)
                    icon = 0;
                else if(0 != (playerState & 0x10))
                    icon = 2;
                else if(0 != (playerState & 4))
                    icon = 3;
                else if(0 == (playerState & 3))
                    icon = 4;
                else if(0 != (playerState & 8))
                    icon = 21;
                else if(3 == (playerState & 3))
                    icon = 29;
                else
                    icon = 5;
				
                final int h = 6;
                // Bits 1 and 8 make a marker blink with the frame counter
                if(0 != (icon&6))
                {
                	if((0 != (icon&1)) && (0 == (tickCount&6)))
                		graphics.setColor(0x000000);
                	else if(0 != (icon&2))
                		graphics.setColor(0xff0000);
                	else
                		graphics.setColor(0xffdd00);
                	// The subtraction binds before the shift, centering the marker in the 11-pixel
                	// row. A fontHeight of 7 gives an offset of 2.
                	graphics.fillRect(105, y+(11-fontHeight>>1), h, fontHeight);
                	graphics.setColor(0x000000);
                	graphics.drawRect(105, y+(11-fontHeight>>1), h-1, fontHeight-1);
                }
                if(0 != (icon&0x10))
                {
                	if((0 != (icon&8)) && (0 == (tickCount&6)))
                		graphics.setColor(0x000000);
                	else
                		graphics.setColor(0xffdd00);
                	graphics.fillRect(103, y+(11-fontHeight>>1)+2, h, fontHeight);
                	graphics.setColor(0x000000);
                	graphics.drawRect(103, y+(11-fontHeight>>1)+2, h-1, fontHeight-1);
                }
            }
            y += 11;
        }

    }
    
	
	private static final void drawStatus() {
		
		drawTitleBar(15, 17, 23, true);
        drawTeamInfo(0, 17, -1, false, false);
		drawTeamInfo(1, 17, -1, false, false);
        drawText("-", 110, 22, 3);

        // Scores use the body font. The screen font must be restored afterwards for everything
        // drawn next.
        setFont(titleFont, titleFontMap);
        drawText(String.valueOf(GameState.scores[0]), 110-5, 22, 10);
        drawText(String.valueOf(GameState.scores[1]), 110+5, 22, 6);
        setFont(smallFont, smallFontMap);
	}
	
	private static final void drawBanner(String text, int top)
    {
    	graphics.setColor(0x777777);
        graphics.fillRect(0, top, 220, textBoxHeight);
		drawHighlightBand(top, top+textBoxHeight, (byte)0);
        drawWrappedText(text, '|', 110, top+(textBoxHeight>>1), 3, -1);
    }

    private static final int drawRow(int y, int index, int flagFrame, String teamName, String valueLabel, int color0, int color1) {
        graphics.setColor(color0);
        graphics.fillRect(0, y, 130, 13);
        graphics.setColor(color1);
        graphics.fillRect(130, y, 90, 13);

        drawText(index+" .", 19, y+(13>>1), 0|10);
        drawTeamFlag(24, y+1, flagFrame, 0);

        drawText(teamName, 49, y+(13>>1), 0|6);

        drawText(valueLabel, 175, y+(13>>1), 0|3);

        y += 13;
        graphics.setColor(0x222222);
        graphics.fillRect(0, y++, 220, 1);
        // The returned y is 14 past the input: the 13-pixel row plus a 1-pixel separator.
        return y;
    }
    

    private static final void drawShootoutScore() {
        if(GameState.period > 3) {
            drawButton(0, 220, 30, 76, 0, true);
            
            // Only the low byte of scores 2 and 3 counts. In mode 5 the full scores 4 and 5 are
            // added on top.
            int homePens = (GameState.scores[2]&0xff);
            int awayPens = (GameState.scores[3]&0xff);
            if(GameState.period == 5)
            {
	            homePens += GameState.scores[4];
	            awayPens += GameState.scores[5];
            }
            
            final String homePensText = String.valueOf(homePens);
            final String awayPensText = String.valueOf(awayPens);
            drawText("-", 172, 36, 3);
            drawText(homePensText, 167, 36, 0xA);
            drawText(awayPensText, 177, 36, 0x6);
	        // The brackets are placed by the measured width of each number, so they hug the
	        // right-aligned and left-aligned values.
	        drawText("( ", 167-stringWidth(homePensText), 36, 10);
	        drawText(" ) "+texts[0x135], 177+stringWidth(awayPensText), 36, 6);
        }
    }

    private static final void resetPitchPlayers() {
    	openResource("/v");
        int i = 22;
        // Loads entries 21 down to 0 from one open resource, then frees its buffer.
        do
        {
            --i;
            GameState.pitchPlayers[i].load(i);
        } while(0 != i);
        releaseBuffers();
    }

    private static final void drawFadeIn() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 220, 176);

        if(++timerTicks < 8) {
            // Blends from white toward fadeColor over 8 ticks. At tick 4 a channel of 0x00 gives
            // 0xff-(0xff*4>>3) = 0x81.
            final int r = 0xff-(((0xff-fadeColor[0])*timerTicks)>>3);
            final int g = 0xff-(((0xff-fadeColor[1])*timerTicks)>>3);
            final int b = 0xff-(((0xff-fadeColor[2])*timerTicks)>>3);
            graphics.setColor(r, g, b);
            graphics.fillRect(64, 77, 100, 21);
            graphics.drawImage(fadeImage, 64, 77, 0x14);
        }else {
        	graphics.drawImage(ballImage, 64, 77, 0x14);
		
            // timerTicks only grows, so this load runs exactly once. Tick 8 shows the ball without
            // loading.
            if(timerTicks==9) {
                openResource("/0");
                
                loadGlyphMap(titleFontMap, 2795, 60);
        		titleFont = new Animation(1, GameState.readBytes(2855, 240), null);
				titleFont.setFrames(0, GameState.readImage(3095, 910));
        		titleFont.frameData[0] = GameState.readBytes(4005, 216);
        		titleFont.select(0);
        		Navigator.initialize();
        		
                backgroundImage = createImageFromBlock(23864, 26378);
                // The buffer from "/0" is released before "/j" is opened. headerY and lowerHeaderY need
                // titleFont, so they are set after it is built.
                releaseBuffers();
                
                headerY = 1+(titleFont.frameHeight(0, 0)>>1);
                lowerHeaderY = 2+(titleFont.frameHeight(0, 0)>>1);

                openResource("/j");
                loadBlock(0, 1486);
                
				scrollArrowImage	= createImageFromBlock(0, 100);
				selectorImage	= createImageFromBlock(100, 152);
				softKeyImage	= createImageFromBlock(252, 145);
				brightLeftImage	= createImageFromBlock(397, 120);
				brightRightImage	= createImageFromBlock(517, 135);
				normalLeftImage	= createImageFromBlock(652, 104);
				normalRightImage	= createImageFromBlock(756, 115);
				dimLeftImage	= createImageFromBlock(871, 103);
				dimRightImage	= createImageFromBlock(974, 116);
				titleBarCapImage		= createImageFromBlock(1090, 95);
				bannerImage2	= createImageFromBlock(1185, 123);
				GameState.overlayImage	= createImageFromBlock(1308, 178);
				
                releaseBuffers();
            }
			
            // The screen cannot leave before tick 9, so every image above exists by the time
            // another state draws.
            if((deadline <= lastFrameTime) && (timerTicks>=9)) {
				if(setupState == 1)
				{
                	texts = loadStringArray((char)('1'+settingValues[4]), 436);
                	setState(1);
				}
				else
					setState(0);
            }
        }
    }
	
	

    private static final void drawLanguageSetup() {

	    leftSoftKey = 38+selectedIndex;
	    
	    updateActionState();
		handleInput(false);

		// Bit 0 alone does not redraw the backdrop. Any other dirty bit does.
		if(0 != (dirtyFlags&~1)) {
	        drawGradientBackground(0xffffff, 0xbbbbbb);
		}
        drawHeaderRow(32+selectedIndex);
	
		drawItemList(null);

		drawSoftKeys();
    }
	

    private static final void drawControlSetup() {

        updateActionState();

        handleInput(true);
		
		if(0 != (dirtyFlags&~1)) {
	        drawGradientBackground(0xffffff, 0xbbbbbb);
	        drawHeaderRow(83);
	        drawWrappedText(texts[82], '|', 110, 140, 17, -1);
		}
		
		drawItemList(null);
        drawSoftKeys();
    }
	
    private static final void drawSoundSetup() {

	    updateActionState();
	    handleInput(true);
	    
		if(0 != (dirtyFlags&~1)) {
	        // Backdrop
	        drawGradientBackground(0xffffff, 0xbbbbbb);
	        drawHeaderRow(347);
		}
		drawItemList(null);
        drawSoftKeys();
    }
	
    private static final void drawTitleScreen() {
        drawGradientBackground(0x000000, 0x667788);
        graphics.drawImage(backgroundImage, 0, 0, 0x14);
        if(demoMode)
            drawText(texts[140], 5, 5, 0x14);
		
        // Blinks 9 frames on and 9 off.
        if((tickCount%18)<9)
            drawText(texts[326], 110, 143, 3);

        if(keyState[4] != 0) setState(5);
    }
	
    private static final void updateMainMenu() {

	    updateActionState();

        if((demoLinkUrl != null) && (0==actionState) && (0==currentMenu[selectedIndex])) {
            // Any failure of the platform request is ignored, so the state still changes to 65.
            try {
        		midlet.platformRequest(demoLinkUrl);
            } catch(final Throwable ex) {}
            setState(65);
        }
        else if(upSellEnabled && (upSellLinkUrl != null) && (0==actionState) && (8==currentMenu[selectedIndex])) {
            try {
        		midlet.platformRequest(upSellLinkUrl);
            } catch(final Throwable ex) {}
            setState(65);
        }
        else {
            handleInput(true);
        }

        if(0 != (dirtyFlags&~1)) {
            // Backdrop
            drawGradientBackground(0x000000, 0x667788);

            drawTextRow(268, headerY);
            drawDemoLabel();
        }

        drawItemList(null);
        drawSoftKeys();
    }
	
    private static final void drawPlayMenu() {

        updateActionState();
        handleInput(true);
        loadOwnTeam();

        if(0 != (keyState[4]&(0x8000|0x0200|0x0003))) {
            // An index past itemCount keeps the current text. Other entries clear it.
            if(selectedIndex>=itemCount) {
                ;
            }else if(92==currentMenu[selectedIndex]) {
               	statusText = texts[modeHelpTexts[22]];
                // The 10 extra pixels pad the text, which drawBanner-style code centers at half of
                // textBoxHeight.
                textBoxHeight = textHeight(statusText)+10;
            } else if(110==currentMenu[selectedIndex])
            {
               	statusText = texts[modeHelpTexts[24]];
                textBoxHeight = textHeight(statusText)+10;
            }
            else
            {
               	statusText = null;
            }
        }
		
        drawGradientBackground(0x000000, 0x667788);

        drawTextRow(344, headerY);
        drawDemoLabel();
        
        drawItemList(null);

		if(statusText != null)
		{
	    	graphics.setColor(0x777777);
	        graphics.fillRect(0, 116, 220, textBoxHeight);
			drawHighlightBand(116, 116+textBoxHeight, (byte)0);
	        drawWrappedText(statusText, '|', 110, 116+(textBoxHeight>>1), 3, -1);
	    }
		
        drawSoftKeys();
    }
    

    private static final void loadOwnTeam()
    {
		// Runs only for key 0x1000 while no action is pending.
		if((actionState==0) && (0x1000==modeBit))
		{
			currentTeam = 0;
			slotIds[currentTeam] = 2;
			
			openResource("/m");
			loadBlock(1188, 919);
			closeStream();
			
			final int header = listOffsets[7]+1+2;

			// Big-endian 16-bit count three bytes past offsets[7]. Bytes 0x01, 0x2C give 300.
			final int ownTeamEntry = ((dataBlock[header]&0xff)<<8) | (dataBlock[header+1]&0xff);
			
			// Skips the count byte at offsets[6] and two bytes per entry it counts.
			int i = listOffsets[6]+1+((dataBlock[listOffsets[6]]&0xff)<<1);
			
			teamInfo = new int[32];
			
			int j = 32;
			// j counts down while i moves forward, so the first pair read lands in teamInfo[31].
			while(j-- > 0)
			{
				teamInfo[j] = ((dataBlock[i++]&0xff)<<8) | (dataBlock[i++]&0xff);
			}
			
			// count and teamInfo must be taken before this release, because the next load reuses
			// the buffers.
			releaseBuffers();
			
            openResource("/o");
			loadBlock(0, 23292);
			closeStream();
			
			loadSlotEntry(currentTeam, ownTeamEntry);
			buildSlotImage(currentTeam);
			
			releaseBuffers();
		}
    }

    /**
     * Centres a window of visibleRows rows on the row holding playerTeam, then loads the string
     * pool.
     */
    private static final void initSelectionWindow() {
        animFrame = 5;
        int selectedRow = 0;
        // If no row matches playerTeam, row 0 is treated as selected.
        for (int i = 0; i < teamCount; i++) {
            if (teamOrder[i] == playerTeam) {
                selectedRow = i;
                break;
            }
        }
        // keep the chosen entry near the middle of the visible rows
        firstVisible = 0;
        // For an even row count the window leans one row down, so the chosen row sits in the upper
        // middle.
        int half = animFrame >> 1;
        if ((animFrame & 1) == 0) {
            half--;
        }
        // Rows near either end pin the window to that end instead of centring. With 10 records,
        // row 6 shows rows 4..8 and row 8 shows rows 5..9.
        if (selectedRow >= half) {
            if (selectedRow < teamCount - 1 - half) {
                firstVisible = selectedRow - half;
            } else {
                firstVisible = teamCount - animFrame;
            }
        }
        lastVisible = firstVisible + animFrame;
        rightSoftKey = 3;
        // No hint is shown only when currentRound equals roundLimit and there is no choice data.
        if (currentRound == roundLimit && matchResults == null) {
            leftSoftKey = -1;
        } else {
            leftSoftKey = 299;
        }

        loadTeamNames();
    }

    /**
     * Runs one step of match loading per call and redraws the progress bar.
     */
    private static final void executeLoadingStep() {
        drawGradientBackground(0, 6715272);
        switch(loadingStep) {
            case 0:
                prepareMatchTeams();
                break;
            case 1:
                // Menu images and tables are dropped before the match assets load.
                bandCornerImage = null;
                pentagonImage = (flagStrip = (demoLockImage = (tournamentTypeImage = (regionIcons = (trophyImage = null)))));
                kitImages = null;
                currentMenu = null;
                entryData = null;
                entryNames = null;
                descriptions = null;
                descTable = null;
                clearImages();
                break;
            case 2:
                GameState.loadPitch();
                break;
            case 3:
                GameState.loadPlayers();
                break;
            case 4:
                GameState.resetMatch(false);
                GameState.loadBall();
                break;
            case 5:
                GameState.loadGoals();
                break;
            case 6:
                GameState.loadCrowd();
                break;
            case 7:
                GameState.loadSprites();
                break;
            case 8:
                GameState.loadShadows();
                break;
            case 9:
                GameState.loadEffects();
                break;
            case 10:
                PageSet.init();
                break;
            case 11:
                openResource("/v");
                GameState.loadFonts();
                break;
            case 12:
                GameState.fieldImages = new Image[1][];
                GameState.fieldImages[0] = GameState.loadImageSet(1622, 4643);
                GameState.fieldData = GameState.readBytes(6265, 88);
                GameState.markerImages = new Image[3][];
                GameState.markerImages[2] = GameState.loadImageSet(6353, 2091);
                loadSecondBlock(8444, 6);
                // Both marker sets are cut from the block loaded just above, so that load must
                // stay first.
                GameState.markerImages[1] = GameState.cutFrames(44, 0, 3, 6);
                GameState.markerImages[0] = GameState.cutFrames(44, 3, 3, 6);
                GameState.markerData = GameState.readBytes(8450, 40);
                GameState.teamImages = new Image[3][];
                GameState.teamImageData = new byte[3][];
                GameState.teamImages[2] = GameState.loadImageSet(8490, 6661);
                GameState.teamImageData[2] = GameState.readBytes(15151, 88);
                break;
            case 13: {
                // offsets of the two teams' colour pairs; the second team falls back to its other kit on a clash
                int homeColors = (slotData[0][4] >> (kitChoice[0] << 2) & 7) * 6;
                int awayColors;
                if ((awayColors = (slotData[1][4] >> (kitChoice[1] << 2) & 7) * 6) == homeColors) {
                    // The shift binds after the subtraction, so this reads the other nibble of the
                    // away team's value.
                    awayColors = (slotData[1][4] >> (1 - kitChoice[1] << 2) & 7) * 6;
                }

                // The 48-byte block holds eight 6-byte kits, so any 3-bit index stays in range
                // (7*6+5 = 47).
                loadSecondBlock(15239, 48);
                GameState.teamColors[0] = (dataBlock2[homeColors] & 255) << 16 | (dataBlock2[homeColors + 1] & 255) << 8 | dataBlock2[homeColors + 2] & 255;
                GameState.teamColors[1] = (dataBlock2[homeColors + 3] & 255) << 16 | (dataBlock2[homeColors + 4] & 255) << 8 | dataBlock2[homeColors + 5] & 255;
                GameState.teamColors[2] = (dataBlock2[awayColors] & 255) << 16 | (dataBlock2[awayColors + 1] & 255) << 8 | dataBlock2[awayColors + 2] & 255;
                GameState.teamColors[3] = (dataBlock2[awayColors + 3] & 255) << 16 | (dataBlock2[awayColors + 4] & 255) << 8 | dataBlock2[awayColors + 5] & 255;
                releaseBuffers();
                break;
            }
            case 14: {
                openResource("/n");
                iconImage = loadImage(14945, 5794);
                GameState.loadIcons();
                releaseBuffers();
                openResource("/o");
                byte[] teamBytes = new byte[66];
                // Each team has two 33-byte records starting one byte past its base offset;
                // kitChoice picks the first or second, so base 100 gives records at 101 and
                // 134.
                int homeOffset = slotData[0][0] + 1 + kitChoice[0] * 33;
                int awayOffset = slotData[1][0] + 1 + kitChoice[1] * 33;
                // Every branch issues its reads in ascending file offset. With a shared base, both
                // records end by base+67, where the 45-byte block starts. Keep this order if the
                // reads are rearranged.
                if (slotData[0][0] == slotData[1][0]) {
                    if (homeOffset >= awayOffset) {
                        System.arraycopy(readBytes(awayOffset, 33), 0, teamBytes, 33, 33);
                        if (homeOffset == awayOffset) {
                            System.arraycopy(teamBytes, 33, teamBytes, 0, 33);
                        } else {
                            System.arraycopy(readBytes(homeOffset, 33), 0, teamBytes, 0, 33);
                        }
                    } else {
                        System.arraycopy(readBytes(homeOffset, 33), 0, teamBytes, 0, 33);
                        System.arraycopy(readBytes(awayOffset, 33), 0, teamBytes, 33, 33);
                    }

                    loadSecondBlock(slotData[0][0] + 67, 45);
                } else if (slotData[0][0] > slotData[1][0]) {
                    System.arraycopy(readBytes(awayOffset, 33), 0, teamBytes, 33, 33);
                    System.arraycopy(readBytes(homeOffset, 33), 0, teamBytes, 0, 33);
                    loadSecondBlock(slotData[0][0] + 67, 45);
                } else {
                    System.arraycopy(readBytes(homeOffset, 33), 0, teamBytes, 0, 33);
                    loadSecondBlock(slotData[0][0] + 67, 45);
                    System.arraycopy(readBytes(awayOffset, 33), 0, teamBytes, 33, 33);
                }

                closeStream();
                openResource("/q");
                // TileMap takes the first 9 bytes of each team's 66-byte pair.
                System.arraycopy(teamBytes, 0, TileMap.spareBuffer, 0, 9);
                System.arraycopy(teamBytes, 33, TileMap.spareBuffer, 9, 9);
                dataBlock2 = teamBytes;
                loadBlock(854, 30995);
                GameState.teamImages[0] = GameState.cutFrames(47, 0, 33, 36);
                GameState.teamImages[1] = GameState.cutFrames(47, 33, 33, 36);
                GameState.teamImageData[0] = GameState.readBytes(31849, 318);
                // Both teams share one data array, so changing one changes the other.
                GameState.teamImageData[1] = GameState.teamImageData[0];
                releaseBuffers();
                break;
            }
            case 15:
                resetPitchPlayers();
                break;
            case 16:
                new TileMap();
                break;
            case 17:
                GameState.initCamera();
                break;
            case 18:
                GameState.initPlayers();
                break;
            case 19:
                GameState.initTeams();
                break;
            case 20:
                GameState.initBall();
                break;
            case 21:
                GameState.initKickOff(0);
                break;
            case 23:
                GameState.initHud();
                break;
            case 24:
                setState(-1);
                break;
            default:
                break;
        }

        // The step advances after its work, so one call runs one step. Step 22 falls through to
        // default and does nothing but advance.
        ++loadingStep;
        drawText(texts[266], 110, 83, 33);
        drawPanel(46, 93, 127, loadingPanelHeight);
        int barY = 94;
        // The bar grows 5 pixels per step; after step 24 it is 125 pixels, just inside the
        // 127-wide panel starting at 47.
        int barWidth = loadingStep * 5;

        // One one-pixel row per palette entry, so the bar's height equals loadingBarColors.length.
        for (int i = 0; i < loadingBarColors.length; ++i) {
            graphics.setColor(loadingBarColors[i]);
            graphics.fillRect(47, barY++, barWidth, 1);
        }

        if (null != statusText) {
            drawWrappedText(statusText, '|', 110, loadingTextY, 17, -1);
        }

    }

    private static final void drawMatchOptions() {
        updateActionState();
        if (actionState == 0) {
            // 0xf00 covers input values 256, 512, 1024 and 2048.
            if ((modeBit & 0xf00) != 0) {
                setState(29);
            } else {
                setState(41);
            }
        } else {
            handleInput(false);
        }

        // Any flag other than bit 0 forces a full redraw; bit 0 alone only repaints the list and
        // overlays.
        if ((dirtyFlags & -2) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(158, headerY);
            drawDemoLabel();
            if ((modeBit & 0xf00) == 0) {
                int bandY = listTop + itemCount * 12 + 6;
                graphics.setColor(7829367);
                graphics.fillRect(0, bandY, 220, 40);
                drawHighlightBand(bandY, bandY + 40, (byte)3);
                graphics.setClip(81, bandY + 3, 57, 34);
                // pitchImage is a strip of 34-pixel frames and settingValues[14] picks one. The clip
                // limits drawing to that frame, and the full 220x176 clip is restored after.
                graphics.drawImage(pitchImage, 81, bandY + 3 - settingValues[14] * 34, 20);
                graphics.setClip(0, 0, 220, 176);
            }
        }

        drawItemList(null);
        drawSoftKeys();
    }

    private static final void drawCompetitionList() {
        updateActionState();
        handleInput(true);
        if ((dirtyFlags & -2) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(57, headerY);
            drawDemoLabel();
        }

        drawItemList(null);
        drawSoftKeys();
    }

    /**
     * Sets the info screen's buttons and status text from the save chosen by modeBit.
     */
    private static final void setupStatusText() {
        currentMenu = menus[32];
        if (modeBit == 32) {
            titleId = 16;
            setItemLabel(28, 40);
            setItemTarget(28, 41);
            setItemTarget(29, 7);
            byte[] record;
            seriesRound = (record = loadRecord("fkcp"))[0] & 255;
            seriesPosition = record[1] & 255;
            seriesScore = ((record[2] & 255) << 8) + (record[3] & 255);
            statusText = (new StringBuffer()).append(texts[14]).append(' ').append(seriesRound + 1).append(" - ").append(texts[35]).append(' ').append(seriesPosition).append('|').append(texts[31]).append(' ').append(seriesScore).append(" - ").append(texts[18]).append(' ').append(texts[19 + (record[8] & 255)]).toString();
        } else if (modeBit == 4096) {
            titleId = 155;
            setItemLabel(28, 296);
            setItemTarget(28, 78);
            setItemTarget(29, 78);
            statusText = null;
        } else {
            releaseCompetition();
            setCompetitionTitle();
            competitionId = -1;
            String recordName;
            if (modeBit == 512) {
                recordName = "cup";
            } else if (modeBit == 256) {
                recordName = "lg";
            } else if (modeBit == 1024) {
                recordName = "sc";
            } else {
                recordName = "uefa";
            }

            byte[] record = loadRecord(recordName);
            // The high nibble is the competition stage and the low nibble indexes the level text
            // at texts[105 + level].
            byte stage = (byte)((record[0] & 240) >> 4);
            int level = record[0] & 15;
            currentRound = record[1] & 255;
            formatFlags = record[2];
            // currentRound is stored zero-based and shown one-based.
            String roundText = (new StringBuffer()).append(texts[99]).append(' ').append(String.valueOf(currentRound + 1)).toString();
            switch(stage) {
                case 1:
                    if (modeBit == 256) {
                        statusText = (new StringBuffer()).append(texts[55]).append(" - ").append(roundText).toString();
                        break;
                    }

                    statusText = (new StringBuffer()).append(texts[357]).append(" - ").append(roundText).toString();
                    break;
                case 2:
                    // The shift binds after the arithmetic: this is 16 >> (currentRound - 2), so
                    // currentRound 3 gives 8.
                    statusText = (new StringBuffer()).append(texts[95]).append('|').append(buildLabel(16 >> currentRound - 3 + 1, 3, roundText)).toString();
                    break;
                case 3:
                    statusText = (new StringBuffer()).append(texts[94]).append('|').append(buildLabel(8 >> currentRound - 3 + 1, 3, roundText)).toString();
                    break;
                case 4:
                    statusText = (new StringBuffer()).append(texts[427]).append('|').append(buildLabel(16 >> currentRound - 6 + 1, 6, roundText)).toString();
                    break;
                case 5:
                    statusText = (new StringBuffer()).append(texts[428]).append('|').append(buildLabel(32 >> currentRound - 6 + 1, 6, roundText)).toString();
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    if (modeBit == 512) {
                        // The stage counts 6..9 map to texts[89..92].
                        statusText = (new StringBuffer()).append(texts[89 + (stage - 6)]).append('|').append(buildLabel(16 >> currentRound + 1, 0, roundText)).toString();
                        break;
                    }

                    statusText = (new StringBuffer()).append(texts[55]).append(" - ").append(roundText).toString();
                    break;
                default:
                    if (modeBit == 256) {
                        statusText = (new StringBuffer()).append(texts[255]).append(" - ").append(roundText).toString();
                    } else {
                        statusText = (new StringBuffer()).append(texts[359]).append(" - ").append(roundText).toString();
                    }
            }

            statusText = (new StringBuffer()).append(statusText).append('|').append(texts[104]).append(' ').append(texts[level + 105]).toString();
            // 2560 is 2048|512; both variants share the button setup below.
            if ((modeBit & 2560) != 0) {
                if (modeBit == 512) {
                    setItemLabel(28, 295);
                } else {
                    setItemLabel(28, 298);
                }

                if ((formatFlags & 1) != 0) {
                    setItemTarget(29, 38);
                } else if ((formatFlags & 16) != 0) {
                    setItemTarget(29, 31);
                } else {
                    setItemTarget(29, 36);
                }
            } else if (modeBit == 1024 && currentRound == 15) {
                setItemLabel(28, 297);
                setItemTarget(29, 55);
            } else {
                setItemLabel(28, 297);
                setItemTarget(29, 37);
            }

            setItemTarget(28, 27);
            // Both slot entries are cleared when a saved competition is loaded.
            slotData[0] = (slotData[1] = null);
        }

        loadItems(baseY);
        selectedIndex = 1;
        leftSoftKey = 299;
        rightSoftKey = 3;
    }

    private static final void drawInfoPanel() {
        updateActionState();
        handleInput(true);
        if ((dirtyFlags & -2) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(titleId, headerY);
        }

        if (dirtyFlags != 0) {
            String text;
            if (currentMenu[selectedIndex] == 29) {
                text = statusText;
            } else if (modeBit == 32) {
                text = texts[37];
            } else {
                text = texts[294];
            }

            if (text != null) {
                // The band is the wrapped text height plus 10, with dividers just above and below
                // it.
                textBoxHeight = textHeight(text) + 10;
                graphics.setColor(13421772);
                graphics.fillRect(0, 90, 220, textBoxHeight);
                drawWrappedText(text, '|', 110, 95, 17, -1);
                drawDivider(87);
                drawDivider(90 + textBoxHeight);
            }
        }

        drawItemList(null);
        drawSoftKeys();
    }

    /**
     * Applies the save chosen in the info menu. It only acts on confirmation, and choosing item 28
     * deletes the save instead.
     */
    private static final void restoreGameData() {
        statusText = null;
        if (actionState != 0) {
            return;
        }

        if (modeBit == 32) {
            if (currentMenu[selectedIndex] == 28) {
                return;
            }

            byte[] record = loadRecord("fkcp");
            regionIds[currentTeam] = record[4] & 255;
            // Fields in the "fkcp" record: 0 angle, 1 z, 2-3 timer, 4 player count, 5-6 team
            // entry, 7 pitch, 8 a text selector.
            int teamEntry = ((record[5] & 255) << 8) + (record[6] & 255);
            int pitch = record[7] & 255;
            openResource("/m");
            loadBlock(1188, 919);
            int entryPos = listOffsets[7] + 1;
            int opponentEntry = (dataBlock[entryPos] & 255) << 8 | dataBlock[entryPos + 1] & 255;
            releaseBuffers();
            openResource("/o");
            loadBlock(0, 23292);
            closeStream();
            loadSlotEntry(currentTeam, teamEntry);
            loadSlotEntry(otherSlot, opponentEntry);
            releaseBuffers();
            buildSquads();
            buildSlotImage(currentTeam);
            buildSlotImage(otherSlot);
            // Pitch codes 11 and up swap tiles onto base pitch 0 (code 11) or 10 (any higher
            // code), and the base becomes the pitch type.
            if (pitch >= 11) {
                if (pitch == 11) {
                    chosenMember = 0;
                } else {
                    chosenMember = 10;
                }

                swapPlayers(chosenMember, pitch);
                GameState.savedSlot = chosenMember;
            } else {
                GameState.savedSlot = pitch;
            }

            GameState.savedRound = seriesRound;
            GameState.savedPosition = seriesPosition;
            GameState.savedScore = seriesScore;
            settingValues[2] = record[8] & 255;
            return;
        }

        if (modeBit == 4096) {
            if (currentMenu[selectedIndex] == 28) {
                deleteProgress();
                resetStateStack();
                return;
            }

            byte[] record;
            // Unlike the other fields this byte is not masked, so values above 127 come back
            // negative.
            currentRound = (record = loadRecord("et"))[0];
            savedSparePoints = (short)(((record[1] & 255) << 8) + (record[2] & 255));
            slotData[currentTeam][3] = (record[3] & 255) << 16 | (record[4] & 255) << 8 | record[5] & 255;
            memberStats = new int[16];
            memberNames = new String[16];
            // The "et" record holds sixteen 3-byte values in bytes 6..53, then sixteen
            // length-prefixed names from byte 54. A non-positive length leaves that name null.
            int valuePos = 6;
            int namePos = 54;

            for (int i = 0; i < 16; i++) {
                memberStats[i] = (record[valuePos++] & 255) << 16 | (record[valuePos++] & 255) << 8 | record[valuePos++] & 255;
                byte nameLength;
                if ((nameLength = record[namePos++]) > 0) {
                    memberNames[i] = new String(record, namePos, nameLength);
                }

                namePos += nameLength;
            }
            return;
        }

        if (currentMenu[selectedIndex] == 28) {
            clearSaves(false);
            resetStateStack();
            return;
        }

        loadCompetition();
    }

    private static final void drawCompetitionSetup() {
        updateActionState();
        handleInput(true);
        if ((dirtyFlags & -2) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(titleId, headerY);
            if (modeBit == 2048) {
                graphics.drawRegion(tournamentTypeImage, 0, selectedIndex * 70, 69, 70, 0, 110, 146, 33);
            }
        }

        drawItemList(null);
        drawSoftKeys();
    }

    private static final void drawCompetitionSubmenu() {
        updateActionState();
        handleInput(true);
        // Unlike the other pages, any dirty flag here, bit 0 included, repaints the background and
        // header.
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            if (modeBit == 512) {
                drawTextRow(336, headerY);
            } else {
                drawTextRow(338, headerY);
            }
        }

        drawItemList(null);
        drawSoftKeys();
    }

    /**
     * Places the player's team in a random card slot and fills the others with distinct random
     * teams from the mode's list.
     */
    private static final void initNewCompetition() {
        leftSoftKey = 345;
        rightSoftKey = 3;
        loadCompetitionImage(false);
        startBand(titleId, 2);
        currentRound = 0;
        initCompetition((byte)-1);
        // Each card takes three ints in teamInfo; the player's team goes into a random slot.
        int chosenPos = (playerTeam = BitReader.nextInt(teamCount)) * 3;
        teamInfo[chosenPos] = slotData[currentTeam][0];
        teamInfo[chosenPos + 1] = slotData[currentTeam][1];
        teamInfo[chosenPos + 2] = slotData[currentTeam][3];
        (entryNames = new String[totalTeams])[playerTeam] = slotNames[(currentTeam << 1) + 1];
        int ownEntry = teamInfo[playerTeam * 3];
        openResource("/m");
        loadBlock(1188, 919);
        closeStream();
        int modeCode;
        if ((modeCode = getTeamListIndex()) == -1) {
            modeCode = 6;
        }

        int readPos = listOffsets[modeCode] + 1;
        int poolSize;
        int[] pool;
        if (settingValues[16] == 0) {
            pool = new int[poolSize = dataBlock[listOffsets[modeCode]] & 255];

            for (int i = 0; i < poolSize; i++) {
                pool[i] = (dataBlock[readPos++] & 255) << 8 | dataBlock[readPos++] & 255;
            }

            if (modeBit == 1024) {
                int remaining = teamCount;

                while (remaining-- > 0) {
                    int pick;
                    int entry;
                    do {
                        pick = BitReader.nextInt(poolSize);
                    } while ((entry = pool[pick]) == -1 || entry == ownEntry);

                    otherDivision[remaining] = entry;
                    pool[pick] = -1;
                }
            }
        } else {
            int listSize = dataBlock[listOffsets[modeCode]] & 255;
            int needed;
            if (modeBit == 1024) {
                needed = teamCount << 1;
            } else {
                needed = totalTeams;
            }

            pool = new int[poolSize = totalTeams - 1];
            // The mode's list appears to hold two runs of listSize entries; the second run is used
            // when the first is longer than needed, except for mode 6.
            if (listSize > needed && modeCode != 6) {
                readPos += listSize << 1;
            }

            for (int i = 0; i < needed - 1; i++) {
                int entry;
                // Entries equal to the player's own entry are skipped, so needed-1 distinct reads
                // always come from other entries.
                while ((entry = (dataBlock[readPos++] & 255) << 8 | dataBlock[readPos++] & 255) == ownEntry) {
                }

                if (modeBit != 1024) {
                    pool[i] = entry;
                } else if (i < teamCount) {
                    otherDivision[i] = entry;
                } else {
                    pool[i - teamCount] = entry;
                }
            }
        }

        openResource("/o");
        // This load replaces the /m data in dataBlock, so the pool must already be copied out
        // above. Entries are byte offsets into this block.
        loadBlock(0, 23292);
        closeStream();
        int slot = totalTeams;

        while (slot-- > 0) {
            if (slot != playerTeam) {
                int pick;
                int entry;
                do {
                    pick = BitReader.nextInt(poolSize);
                } while ((entry = pool[pick]) == -1 || entry == ownEntry);

                int statPos = slot * 3;
                teamInfo[statPos] = entry;
                teamInfo[statPos + 1] = dataBlock[entry] & 255;
                // Stats per slot are three ints: the entry offset, the byte at that offset, and a
                // big-endian 24-bit value 113 bytes further on.
                teamInfo[statPos + 2] = (dataBlock[entry + 113] & 255) << 16 | (dataBlock[entry + 113 + 1] & 255) << 8 | dataBlock[entry + 113 + 2] & 255;
                entryNames[slot] = readTeamName(entry);
                pool[pick] = -1;
            }
        }

        releaseBuffers();
    }

    private static final void updateNewCompetition() {
        // A finished animation counts as confirmed, so the screen advances without a key press.
        if (bandTimer <= 0) {
            actionState = 0;
        } else {
            updateActionState();
        }

        if (actionState == 1) {
            releaseCompetition();
            setState(-1);
        } else if (actionState == 0) {
            // 0x500 is 1024|256.
            if ((modeBit & 0x500) != 0) {
                setState(37);
            } else if ((formatFlags & 1) != 0) {
                setState(38);
            } else {
                setState(36);
            }
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
        }

        drawPanel(0, 88, 6);
        graphics.drawImage(trophyImage, 110, 88, 3);
        setFont(titleFont, titleFontMap);
        stepBand(88, false);
        setFont(smallFont, smallFontMap);
        drawSoftKeys();
    }

    /**
     * Draws two mirrored trees of bracketDepth levels around the centre, with a ball frame chosen
     * by competitionId.
     */
    private static final void drawKnockoutBracket() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else if (actionState == 0) {
            if (playerRecords != null && !competitionOver) {
                setState(31);
            } else {
                setState(39);
            }
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(93, lowerHeaderY);
            // Sizes grow with depth. With 3 levels the box is 142 by 115 (17+56+28+14), centred on
            // 110,88 at 39,31.
            int boxWidth = bracketDepth * 14 + 100;
            int boxHeight = 17;

            for (int i = 0; i < bracketDepth; i++) {
                boxHeight += 56 >> i;
            }

            int boxX = 110 - (boxWidth >> 1);
            int boxY = 88 - (boxHeight >> 1);
            drawPanel(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(2236962);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(6710886);
            graphics.fillRect(81, 88, 58, 1);
            drawTree(81, 88, 0, 0, bracketDepth, false);
            drawTree(139, 88, 0, 0, bracketDepth, true);
            graphics.setClip(90, 66, 39, 44);
            int frame;
            // Modes 2..5 map to fixed 44-pixel frames of trophyStrip; any other mode shows frame 4.
            switch (competitionId) {
                case 2:
                    frame = 2;
                    break;
                case 3:
                    frame = 3;
                    break;
                case 4:
                    frame = 0;
                    break;
                case 5:
                    frame = 1;
                    break;
                default:
                    frame = 4;
                    break;
            }

            graphics.drawImage(trophyStrip, 110, 66 - frame * 44, 17);
            graphics.setClip(0, 0, 220, 176);
        }

        drawSoftKeys();
    }

    // Prepares the menu list screen so its items can be shown.
    private static final void initHelpPage() {
        textLayout = new int[7];
        if (currentState == 21) {
            // infoHelpTexts and modeHelpTexts hold two ints per item: even slot is the text id passed to
            // layoutTextBox, odd slot is the row count kept in animFrame. For example, selectedIndex 2
            // reads entries 4 and 5.
            animFrame = infoHelpTexts[(selectedIndex << 1) + 1];
            layoutTextBox(0, infoHelpTexts[selectedIndex << 1], 25, 82, animFrame, true);
            titleId = 233;
        } else {
            animFrame = modeHelpTexts[(selectedIndex << 1) + 1];
            layoutTextBox(0, modeHelpTexts[selectedIndex << 1], 25, 82, animFrame, true);
            // The title comes from texts[titleId + selectedIndex], so each item's title sits at
            // consecutive text ids from 144, or from 233 in the branch above.
            titleId = 144;
        }
        leftSoftKey = -1;
        rightSoftKey = 3;
    }

    // Draws the menu list and moves to another menu item when pressed.
    private static final void paintHelpPage() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else if ((keyState[4] & 0x280c) != 0) {
            // Keys in 0x2008 step forward and wrap to 0 past the last item. The remaining bits of
            // 0x280c step back and wrap to itemCount - 1.
            if ((keyState[4] & 0x2008) != 0) {
                selectedIndex = (selectedIndex + 1) % itemCount;
            } else if (--selectedIndex < 0) {
                selectedIndex = itemCount - 1;
            }
            // The same table choice as in initHelpPage must be made here, or a different item
            // layout is shown after moving.
            if (currentState == 21) {
                animFrame = infoHelpTexts[(selectedIndex << 1) + 1];
                layoutTextBox(0, infoHelpTexts[selectedIndex << 1], 25, 82, animFrame, true);
            } else {
                animFrame = modeHelpTexts[(selectedIndex << 1) + 1];
                layoutTextBox(0, modeHelpTexts[selectedIndex << 1], 25, 82, animFrame, true);
            }
        } else {
            scrollTextBox(0);
        }
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawButton(1, 0, 5, 200, 0, false);
            drawText(texts[titleId + selectedIndex], 110, 11, 3);
            drawSelector(selectedIndex, 52, 160, 8);
        }
        graphics.setColor(7829367);
        graphics.fillRect(0, 25, 220, textBoxHeight);
        // With more than one row, each row is drawn from consecutive texts starting at
        // textLayout[0]. Otherwise drawTextBox draws the single entry.
        if (animFrame > 1) {
            int firstTextId = textLayout[0];
            int lineY = textLayout[2];
            for (int row = 0; row < animFrame; row++) {
                // The x position is reset on every row, because the icon cases below move only
                // that row's text to x 25.
                int lineX = textLayout[1];
                switch (firstTextId + row) {
                case 227:
                case 228:
                case 229:
                    graphics.setClip(0, textLayout[5], 220, textLayout[6]);
                    // The 8x5 clip shows one slice of GameState.overlayImage, and shifting the image up by row
                    // * 5 selects the slice for this row. Row 2 draws the image 10 px higher.
                    graphics.clipRect(lineX, lineY, 8, 5);
                    graphics.drawImage(GameState.overlayImage, lineX, lineY - row * 5, 20);
                    lineX = 25;
                    break;
                case 232:
                    graphics.setClip(0, textLayout[5], 220, textLayout[6]);
                    GameState.drawFrame(lineX + 2, lineY + 2, 0);
                    lineX = 25;
                    break;
                case 231:
                    graphics.setClip(0, textLayout[5], 220, textLayout[6]);
                    GameState.drawIcon(lineX + 2, lineY + 2);
                    lineX = 25;
                    break;
                default:
                    break;
                }
                drawWrappedText(texts[firstTextId + row], '|', lineX, lineY, textLayout[3], 0);
                // The next row starts 8 px below the bottom of this row's wrapped text.
                lineY += 8 + textHeight(texts[firstTextId + row]);
            }
        } else {
            drawTextBox(0);
        }
        drawHighlightBand(25, 25 + textBoxHeight, (byte) 1);
        drawSoftKeys();
    }

    // Resets the info screen to its first page.
    private static final void initAboutScreen() {
        pageIndex = 0;
        selectedIndex = 0;
        leftSoftKey = -1;
        rightSoftKey = 3;
        setVisibleRange(0);
    }

    // Shows the about and info pages.
    private static final void updateAboutScreen() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else if ((keyState[4] & 0x804) != 0) {
            // Pages cycle 2, 1, 0, 2 going back and 0, 1, 2, 0 going forward. Each page first
            // scrolls within itself before switching.
            switch (pageIndex) {
            case 0:
                if (firstVisible == 0) {
                    pageIndex = 2;
                    break;
                }
                setVisibleRangeDown(firstVisible);
                break;
            case 1:
                if (firstVisible == 0) {
                    pageIndex = 0;
                    setVisibleRangeDown(ABOUT_ROW_COUNT);
                    break;
                }
                // Page 1 scrolls by two pairs at a time. Forward scrolling stops at 16, so
                // firstVisible stays even between 0 and 16.
                firstVisible -= 2;
                break;
            default:
                pageIndex = 1;
                firstVisible = 16;
                break;
            }
        } else if ((keyState[4] & 0x2008) != 0) {
            switch (pageIndex) {
            case 0:
                if (lastVisible >= ABOUT_ROW_COUNT) {
                    pageIndex = 1;
                    firstVisible = 0;
                    break;
                }
                setVisibleRange(lastVisible);
                break;
            case 1:
                if (firstVisible >= 16) {
                    pageIndex = 2;
                    break;
                }
                firstVisible += 2;
                break;
            default:
                pageIndex = 0;
                setVisibleRange(0);
                break;
            }
        } else if (actionState == 1) {
            setState(-1);
        }
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(0, headerY);
            drawButton(1, 0, 13, 195, 0, false);
            drawSelector(0, 62, 150, 16);
            graphics.setColor(7829367);
            int nextRowY = 29;
            switch (pageIndex) {
            case 0:
                drawText(texts[236], 110, 19, 3);
                for (int entry = firstVisible; entry < lastVisible; entry++) {
                    String content;
                    int type;
                    // Entry 0 shows the MIDlet-Name attribute. The version line is added only when
                    // aboutRows holds 430 for the entry.
                    if (entry == 0) {
                        content = midlet.getAppProperty("MIDlet-Name");
                    } else if ((type = aboutRows[entry << 1]) == 430) {
                        content = texts[type] + ' ' + midlet.getAppProperty("MIDlet-Version");
                        String build = midlet.getAppProperty("MIDlet-Build");
                        // MIDlet-Build is optional, and getAppProperty returns null when it is
                        // absent, so the suffix is added only if it is present.
                        if (build != null) {
                            content = content + " - " + texts[9] + ' ' + build;
                        }
                    } else {
                        content = descTable[type];
                    }
                    // Each row is the text height plus 10 px of padding. The text is centred at
                    // half that height, and nextRowY carries the running y for the next row.
                    textBoxHeight = textHeight(content) + 10;
                    graphics.fillRect(0, nextRowY, 220, textBoxHeight);
                    drawWrappedText(content, '|', 8, nextRowY + (textBoxHeight >> 1), 6, -1);
                    nextRowY += textBoxHeight;
                }
                break;
            case 1: {
                drawText(texts[88], 110, 19, 3);
                int limit = 2;
                // Odd entries are legend lines and even entries are headings from descTable[44 +
                // n]. limit stops at the third heading, so at most two heading and legend pairs
                // show. With firstVisible 16, entries 32 to 35 are drawn.
                for (int entry = firstVisible << 1; entry < 36; entry++) {
                    String content;
                    if ((entry & 1) != 0) {
                        content = descriptions[entry >> 1];
                    } else {
                        if (limit-- <= 0) {
                            break;
                        }
                        content = descTable[44 + (entry >> 1)];
                    }
                    textBoxHeight = textHeight(content) + 8;
                    if ((entry & 1) != 0) {
                        // Legend rows get 8 px more height than heading rows.
                        graphics.fillRect(0, nextRowY, 220, textBoxHeight + 8);
                        drawWrappedText(content, '|', 110, nextRowY + (textBoxHeight >> 1), 3, -1);
                        nextRowY += textBoxHeight + 8;
                    } else {
                        graphics.fillRect(0, nextRowY, 220, textBoxHeight);
                        drawWrappedText(content, '|', 8, nextRowY + (textBoxHeight >> 1), 6, -1);
                        nextRowY += textBoxHeight;
                    }
                }
                break;
            }
            default:
                drawText(texts[88], 110, 19, 3);
                textBoxHeight = textHeight(texts[100]) + 32;
                graphics.fillRect(0, 29, 220, textBoxHeight);
                drawWrappedText(texts[100], '|', 110, 29 + (textBoxHeight >> 1), 3, -1);
                nextRowY = 29 + textBoxHeight;
                break;
            }
            // The band spans from the first row down to wherever the last row ended.
            drawHighlightBand(29, nextRowY, (byte) 1);
        }
        drawSoftKeys();
    }

    // Prepares the prompt screen and chooses its soft key labels.
    private static final void initPromptScreen() {
        itemCount = 0;
        textLayout = new int[7];
        int messageTextId;
        if (currentState == 25) {
            messageTextId = 163;
            leftSoftKey = -1;
            rightSoftKey = 3;
        } else if ((stateStack & 0x7fL) == previousState) {
            messageTextId = 161;
            leftSoftKey = -1;
            rightSoftKey = 3;
        } else {
            leftSoftKey = 299;
            // Without a resource name there is nothing to open, so the confirm key gets no target
            // screen.
            if (demoLinkUrl == null) {
                messageTextId = 161;
                rightSoftKey = -1;
            } else {
                messageTextId = 159;
                if (previousState == 26) {
                    rightSoftKey = 124;
                } else {
                    rightSoftKey = 345;
                }
            }
        }
        layoutTextBox(0, messageTextId, promptTop, 130, 0, true);
    }

    // Shows the prompt screen and opens its link when confirmed.
    private static final void updateLinkScreen() {
        updateActionState();
        if (actionState == -1) {
            scrollTextBox(0);
        } else if (demoLinkUrl != null && actionState == 0) {
            // Any failure from platformRequest is swallowed, so the screen moves to state 65
            // whether or not the request was accepted.
            try {
                midlet.platformRequest(demoLinkUrl);
            } catch (Throwable caughtThrowable) {
            }
            setState(65);
        } else {
            setState(-1);
        }
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            if (currentState == 25) {
                drawTextRow(162, headerY);
            } else {
                drawTextRow(160, headerY);
            }
            graphics.setColor(7829367);
            graphics.fillRect(0, promptTop, 220, textBoxHeight);
            drawTextBox(0);
            drawHighlightBand(promptTop, promptTop + textBoxHeight, (byte) 1);
        }
        drawSoftKeys();
    }

    // Prepares the quit confirmation text.
    private static final void initQuitConfirm() {
        currentMenu = menus[16];
        int promptTextId;
        if (currentState == 26) {
            setItemTarget(12, 65);
            titleId = 124;
            if (modeBit == 32) {
                promptTextId = 24;
            } else {
                promptTextId = 125;
            }
        } else {
            setItemTarget(12, 5);
            titleId = 268;
            if (modeBit == 32) {
                promptTextId = 29;
            } else {
                promptTextId = 334;
            }
        }
        // texts[promptTextId] is split on '*'. Given "A*B*C": modeBit 32 shows it unchanged, the
        // branch at 388 gives "A B", the one at 390 gives "A B C", and the last gives "A". The
        // last branch needs at least one '*', because indexOf returns -1 and substring then
        // throws.
        if (modeBit == 32) {
            statusText = texts[promptTextId];
        } else if (modeBit != 0 && (modeBit & 0x94) == 0 && !demoMode) {
            if ((modeBit & 0x100b) != 0) {
                statusText = texts[promptTextId].substring(0, texts[promptTextId].lastIndexOf('*')).replace('*', ' ');
            } else {
                statusText = texts[promptTextId].replace('*', ' ');
            }
        } else {
            statusText = texts[promptTextId].substring(0, texts[promptTextId].indexOf('*'));
        }
        textBoxHeight = textHeight(statusText) + 10;
        if (previousState != 62) {
            loadItems(baseY + textBoxHeight + 8);
        } else {
            loadItems(-1);
            // Addition binds tighter than >>, so listTop moves down by half of (textBoxHeight + 8).
            listTop += textBoxHeight + 8 >> 1;
        }
        rightSoftKey = 3;
    }

    // Shows the quit confirmation and moves on when input is ready.
    private static final void paintQuitConfirm() {
        updateActionState();
        handleInput(true);
        // Bit 0 of dirtyFlags alone does not redraw the background and banner.
        if ((dirtyFlags & ~1) != 0) {
            if (previousState != 62) {
                drawGradientBackground(0, 6715272);
                drawTextRow(titleId, headerY);
                drawBanner(statusText, bannerTop);
            } else {
                GameState.drawScene();
                drawHeaderRow(titleId);
                drawBanner(statusText, listTop - textBoxHeight - 8);
                drawListBand();
            }
        }
        drawItemList(null);
        drawSoftKeys();
    }

    // Prepares the grid screen.
    private static final void initGridScreen() {
        // gridCellMask picks which icon cells are shown. 62 enables cells 1 to 5 and skips cell 0, and
        // 63 enables cells 0 to 5, matching gridCells 5 and 6.
        if ((modeBit & 0xf00) != 0) {
            gridCols = 3;
            gridCells = 5;
            gridCellMask = 62;
            gridLeft = 55;
        } else {
            gridCols = 3;
            gridCells = 6;
            gridCellMask = 63;
            gridLeft = 55;
        }
        // This is the row count rounded up. Both 5 and 6 cells in 3 columns give 2 rows.
        gridRows = gridCells / gridCols;
        if (gridCells % gridCols != 0) {
            gridRows++;
        }
        rightSoftKey = 3;
        leftSoftKey = 299;
        animFrame = 0;
        selectedIndex = 0;
        // A zero stateStack clears both slot choices and the state stack before pushing the follow-up
        // state.
        if (stateStack == 0L) {
            slotData[0] = null;
            slotData[1] = null;
            regionIds[0] = -1;
            regionIds[1] = -1;
            slotIds[0] = -1;
            slotIds[1] = -1;
            resetStateStack();
            if (modeBit == 2) {
                pushState(27);
            } else if ((modeBit & 0xe0) != 0) {
                pushState(67);
            }
        } else if (regionIds[currentTeam] != -1) {
            int slotValue;
            if (regionIds[otherSlot] != -1) {
                slotValue = regionIds[otherSlot];
                regionIds[otherSlot] = -1;
            } else if (slotData[currentTeam] == null) {
                slotValue = regionIds[currentTeam];
                regionIds[currentTeam] = -1;
            } else {
                slotValue = -1;
            }
            if (!demoMode && slotValue > -1) {
                // This scans regionCells pairs until an even slot equals slotValue, with no upper
                // bound, so slotValue must be present in the table. selectedIndex ends as the number of
                // enabled cells before the match.
                for (int cellIndex = 0; slotValue != regionCells[cellIndex << 1]; cellIndex++) {
                    if ((gridCellMask & 1 << cellIndex) != 0) {
                        animFrame = cellIndex;
                        selectedIndex++;
                    }
                }
            }
        }
        if (regionIds[currentTeam] != -1) {
            titleId = 339;
        } else if (modeBit == 256) {
            titleId = 338;
        } else {
            titleId = 340;
        }
    }

    // Shows the grid and moves on when pressed.
    private static final void paintGridScreen() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else if (actionState == 0) {
            regionIds[slotData[currentTeam] == null ? currentTeam : otherSlot] = regionCells[animFrame << 1];
            setState(42);
        } else if (!demoMode) {
            advanceSelection(gridCells, gridCols, gridRows, true);
        }
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(titleId, headerY);
            if (slotData[currentTeam] != null) {
                drawTitleBar(15, 17, 23, true);
                drawTeamInfo(currentTeam, 17, -1, false, false);
            }
            // Each grid row is 42 px tall, the same step that y advances by below.
            int gridHeight = gridRows * 42;
            graphics.setColor(7829367);
            graphics.fillRect(0, 70, 220, gridHeight);
            drawHighlightBand(70, gridHeight + 70, (byte) 3);
            int x = gridLeft;
            int y = 75;
            int i = 0;
            int k = 0;
            // cells whose bit is clear in gridCellMask are skipped
            while (k < gridCells) {
                if ((gridCellMask & 1 << i) != 0) {
                    if (selectedIndex == k) {
                        animFrame = i;
                        graphics.setColor(15658734);
                        graphics.drawRect(x - 3, y - 3, 35, 37);
                        graphics.setColor(13369361);
                        graphics.drawRect(x - 2, y - 2, 33, 35);
                    }
                    int pi = i;
                    int py = y;
                    int px = x;
                    graphics.setColor(6715238);
                    graphics.drawRect(px - 1, py - 1, 31, 33);
                    graphics.setClip(px, py, 30, 32);
                    // regionIcons is a vertical strip of 32 px cells, and pi << 5 lifts cell pi
                    // into the 30x32 clip. Cell 3 is drawn 96 px higher.
                    graphics.drawImage(regionIcons, px, py - (pi << 5), 20);
                    // In demo mode every cell except cell 0 is covered with demoLockImage, tiled
                    // every 10 px down the cell.
                    if (demoMode && pi != 0) {
                        int py2 = py;
                        do {
                            graphics.drawImage(demoLockImage, px, py2, 20);
                            py2 += 10;
                        } while (py2 < py + 32);
                    }
                    // The clip is restored to the full 220x176 screen before the next cell or the
                    // text below is drawn.
                    graphics.setClip(0, 0, 220, 176);
                    k++;
                    if (k % gridCols != 0) {
                        x += 40;
                    } else {
                        x = gridLeft;
                        // A short last row is shifted right by half a column pitch to centre it.
                        // With 5 cells, the second row starts at x 75.
                        if (gridCells - k < gridCols) {
                            x += 20;
                        }
                        y += 42;
                    }
                }
                i++;
            }
            drawButton(1, 0, 54, 195, 0, false);
            drawSelector(selectedIndex, 52, 160, 57);
            // animFrame was set to the selected cell's index while drawing, and the odd regionCells
            // slot for that cell holds its text id.
            int optionIndex = regionCells[(animFrame << 1) + 1];
            drawText(texts[optionIndex], 110, 60, 3);
        }
        drawSoftKeys();
    }

    // Prepares the slot list for the current team.
    private static final void initSlotScreen() {
        leftSoftKey = 299;
        rightSoftKey = 3;
        if (slotIds[otherSlot] != -1) {
            if ((modeBit & 0x14) != 0) {
                selectedIndex = slotIds[currentTeam];
                slotIds[currentTeam] = -1;
                slotData[currentTeam] = null;
                teamFlagImages = null;
            } else {
                selectedIndex = slotIds[otherSlot];
                teamFlagImages[otherSlot] = null;
            }
            slotIds[otherSlot] = -1;
            slotData[otherSlot] = null;
        } else if (slotIds[currentTeam] != -1 && regionIds[otherSlot] == -1) {
            selectedIndex = slotIds[currentTeam];
            slotIds[currentTeam] = -1;
            slotData[currentTeam] = null;
            teamFlagImages = null;
        } else {
            selectedIndex = 0;
        }
        if (slotIds[currentTeam] == -1) {
            titleId = 340;
            loadTeamList(regionIds[currentTeam]);
        } else {
            titleId = 339;
            loadTeamList(regionIds[otherSlot]);
        }
        // The list is 8 entries per row, and gridRows counts rows rounded up. 45 entries give 6
        // rows.
        gridRows = entryCount / 8;
        if (entryCount % 8 != 0) {
            gridRows++;
        }
        // In demo mode only one row is counted, so the view always starts at 0.
        int max = demoMode ? 1 : gridRows;
        if (max > 3) {
            // This reads as (selectedIndex / 8) << 3, the start of the selected entry's row. The view
            // holds three rows (24 entries). With 45 entries and selectedIndex 40, the next step changes
            // firstVisible to (6 - 3) << 3 = 24, so entries 24 to 44 show.
            firstVisible = selectedIndex / 8 << 3;
            if (firstVisible + 24 > entryCount) {
                firstVisible = max - 3 << 3;
            }
        } else {
            firstVisible = 0;
        }
        lastVisible = firstVisible + 24;
        if (lastVisible > entryCount) {
            lastVisible = entryCount;
        }
    }

    // Shows the slot list and stores the chosen slot when pressed.
    private static final void updateSlotScreen() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else {
            if (actionState == 0) {
                if (slotData[currentTeam] == null) {
                    slotIds[currentTeam] = selectedIndex;
                    copySlot(currentTeam, slotIds[currentTeam]);
                    if ((modeBit & 0xf00) != 0) {
                        setState(35);
                    } else if ((modeBit & 0x14) != 0) {
                        slotIds[otherSlot] = slotIds[currentTeam];
                        copySlot(otherSlot, slotIds[otherSlot]);
                        setState(13);
                    } else if ((modeBit & 0x60) != 0) {
                        slotIds[otherSlot] = 0;
                        openResource("/m");
                        loadBlock(1188, 919);
                        // The 16-bit big-endian value must be read before releaseBuffers drops
                        // dataBlock and the next resource is opened.
                        int slotBase = listOffsets[7] + 1;
                        int blockValue = (dataBlock[slotBase] & 0xFF) << 8 | dataBlock[slotBase + 1] & 0xFF;
                        releaseBuffers();
                        openResource("/o");
                        loadBlock(0, 23292);
                        loadSlotEntry(otherSlot, blockValue);
                        releaseBuffers();
                        buildSlotImage(otherSlot);
                        pushState(42);
                        if (modeBit == 32) {
                            setState(68);
                        } else {
                            setState(44);
                        }
                    } else {
                        setState(41);
                    }
                } else {
                    slotIds[otherSlot] = selectedIndex;
                    copySlot(otherSlot, slotIds[otherSlot]);
                    setState(43);
                }
                // entryData is dropped once a choice is made, and the return skips drawing with
                // it.
                entryData = null;
                return;
            } else {
                if (!demoMode) {
                    advanceSelection(entryCount, 8, gridRows, false);
                } else if (demoType != 1) {
                    // Demo mode limits selection to the first 7 entries, or 2 when demoType is 1.
                    // The overlay below covers exactly the entries past that limit.
                    advanceSelection(7, 8, 1, false);
                } else {
                    advanceSelection(2, 8, 1, false);
                }
            }
        }
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(titleId, headerY);
            drawTitleBar(15, 17, 23, true);
            drawStatsBackdrop();
            if (slotData[currentTeam] == null) {
                drawTeamInfo(currentTeam, 17, -1, true, true);
            } else {
                drawTeamInfo(currentTeam, 17, -1, false, true);
                drawTeamInfo(otherSlot, 17, -1, true, true);
            }
            drawButton(1, 0, 88, 195, 0, false);
            drawText(entryNames[selectedIndex << 1], 110, 94, 3);
            drawSelector(selectedIndex, 48, 164, 91);
            int vh;
            if (gridRows > 3) {
                vh = 45;
            } else {
                // Each row is 15 px tall, and at most three rows (45 px) are visible.
                vh = 15 * gridRows;
            }
            drawHighlightBand(104, vh + 104, (byte) 0);
            graphics.setColor(7829367);
            graphics.fillRect(0, 104, 220, vh);
            for (int k = 0; k + firstVisible < entryCount && k + firstVisible < lastVisible; k++) {
                int index = k + firstVisible;
                int colX = 24 + 22 * (k % 8);
                int rowY = 106 + 15 * (k / 8);
                // Slot 0's choice is framed only when both sides list entries from the same
                // regionIds value.
                if (slotIds[0] == index && regionIds[0] == regionIds[1]) {
                    graphics.setColor(15658734);
                    graphics.drawRect(colX - 3, rowY - 3, 22, 16);
                    graphics.setColor(13369361);
                    graphics.drawRect(colX - 2, rowY - 2, 20, 14);
                    graphics.setColor(6684672);
                    graphics.drawRect(colX - 1, rowY - 1, 18, 12);
                }
                if (selectedIndex == index) {
                    graphics.setColor(13421772);
                    graphics.drawRect(colX - 2, rowY - 2, 20, 14);
                }
                // entryData holds 5 ints per entry, and field 1 is passed to drawTeamFlag.
                drawTeamFlag(colX, rowY, entryData[index * 5 + 1], 0);
                if (demoMode && (demoType != 1 && k >= 7 || demoType == 1 && k >= 2)) {
                    graphics.setClip(colX + 1, rowY + 1, 15, 9);
                    graphics.drawImage(demoLockImage, colX + 1, rowY + 1, 20);
                    graphics.setClip(0, 0, 220, 176);
                }
            }
            drawScrollArrows(entryCount, 210, 93, vh + 104 + 4, 4);
        }
        drawSoftKeys();
    }

    // Loads the images for both chosen slots once.
    private static final void loadKitImages() {
        // Without players, the kit cursor and the kit choices start at their defaults.
        if (players == null) {
            kitCursor = 1;
            kitChoice[0] = 0;
            kitChoice[1] = 1;
        }
        // A non-null kitImages means both slots' images are already built, so the whole load is
        // skipped.
        if (kitImages == null) {
            openResource("/o");
            kitImages = new Image[8];
            // dataBlock2 holds two 66-byte records: slot 0's at offset 0 and slot 1's at offset 66.
            // Both slotData rows must be set before this point.
            dataBlock2 = new byte[132];
            int slot0 = slotData[0][0] + 1;
            int slot1 = slotData[1][0] + 1;
            // The record with the lower index is always read first. When both slots are the same,
            // the record is copied instead of being read twice.
            if (slot0 >= slot1) {
                System.arraycopy(readBytes(slot1, 66), 0, dataBlock2, 66, 66);
                if (slot1 == slot0) {
                    System.arraycopy(dataBlock2, 66, dataBlock2, 0, 66);
                } else {
                    System.arraycopy(readBytes(slot0, 66), 0, dataBlock2, 0, 66);
                }
            } else {
                System.arraycopy(readBytes(slot0, 66), 0, dataBlock2, 0, 66);
                System.arraycopy(readBytes(slot1, 66), 0, dataBlock2, 66, 66);
            }
            // The stream for "/o" is closed before "/q" is opened.
            closeStream();
            openResource("/q");
            loadBlock(0, 632);
            // The first block yields images 0, 1, 4 and 5 and the second block yields 2, 3, 6 and
            // 7. Both use the same 0/33/66/99 steps.
            kitImages[0] = buildPngImage(56, 0, 33);
            kitImages[1] = buildPngImage(56, 33, 33);
            kitImages[4] = buildPngImage(56, 66, 33);
            kitImages[5] = buildPngImage(56, 99, 33);
            loadBlock(632, 222);
            kitImages[2] = buildPngImage(50, 0, 27);
            kitImages[3] = buildPngImage(50, 33, 27);
            kitImages[6] = buildPngImage(50, 66, 27);
            kitImages[7] = buildPngImage(50, 99, 27);
            releaseBuffers();
        }
        rightSoftKey = 3;
        leftSoftKey = 299;
    }

	private static final void updateKitSelection() {
		updateActionState();

		if (actionState == 1) {
			kitImages = null;
			players = null;
			// A modeBit above 128 also discards the selected slot, and its id of -1 marks it
			// empty.
			if (modeBit > 128) {
				slotData[otherSlot] = null;
				teamFlagImages[otherSlot] = null;
				slotIds[otherSlot] = -1;
			}
			setState(-1);
			return;
		}

		if (actionState == 0) {
			if (modeBit == 128) {
				setState(13);
			} else {
				setState(44);
			}
		}
		// left/right cycles the choice for both sides
		else if ((keyState[4] & 0x280c) != 0) {
			if ((keyState[4] & 0x2008) != 0) {
				kitCursor--;
			} else if ((keyState[4] & 0x804) != 0) {
				kitCursor++;
			}
			// Two offset bits of the cursor give a four-step cycle: cursor 0, 1, 2, 3 yields
			// (0,0), (0,1), (1,1), (1,0). The arithmetic shift keeps this for negatives, so -1
			// gives (1,0), the same as 3.
			kitChoice[0] = kitCursor >> 1 & 1;
			kitChoice[1] = kitCursor + 1 >> 1 & 1;
		}

		// advance the preview animation every second tick
		if (tickCount % 2 == 0) {
			// animFrame stays within 0..5, matching the six frames of each strip.
			animFrame = (animFrame + 1) % 6;
		}

		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(341, headerY);
			drawTitleBar(15, 17, 23, true);
			drawStatsBackdrop();
			drawTeamInfo(0, 17, -1, false, true);
			drawTeamInfo(1, 17, -1, false, true);
			drawButton(1, 0, 88, 195, 0, false);
			drawText(texts[429], 110, 94, 3);
			drawSelector(selectedIndex, 48, 164, 91);
			graphics.setColor(0x777777);
			graphics.fillRect(0, 104, 220, 46);
			drawHighlightBand(104, 150, (byte) 3);
		}

		drawText(texts[361 + kitChoice[0]], 32, 114, 24);
		drawText(texts[361 + kitChoice[1]], 188, 114, 20);
		graphics.setColor(0xeeddbb);
		graphics.fillRect(43, 110, 29, 34);
		graphics.fillRect(148, 110, 29, 34);
		graphics.setColor(0xbbaa88);
		graphics.drawRect(43, 110, 29, 34);
		graphics.drawRect(148, 110, 29, 34);
		// Images 0-1 and 4-5 are six-frame strips, and 2-3 and 6-7 are still images. The right
		// side's still image is drawn mirrored (transform 2).
		graphics.drawImage(kitImages[2 + kitChoice[0]], 26, 124, 17);
		graphics.drawRegion(kitImages[6 + kitChoice[1]], 0, 0, 15, 22, 2, 194, 124, 17);
		// The clip shows one 18x28 frame. The strip is raised 28 pixels per frame, so frame 5 is
		// drawn at y = -27.
		graphics.setClip(48, 113, 18, 28);
		graphics.drawImage(kitImages[0 + kitChoice[0]], 48, 113 - animFrame * 28, 20);
		graphics.setClip(154, 113, 18, 28);
		graphics.drawImage(kitImages[4 + kitChoice[1]], 154, 113 - animFrame * 28, 20);
		// Restore the full-screen clip so the overlays are not cut off.
		graphics.setClip(0, 0, 220, 176);
		drawSoftKeys();
	}

	private static final void initPreMatchMenu() {
		// The state stack is rebuilt only while stateStack is zero.
		if (stateStack == 0L) {
			resetStateStack();

			if (modeBit == 4096) {
				pushState(78);
				pushState(82);
				pushState(43);
			} else {
				if (modeBit == 64) {
					pushState(67);
				} else {
					pushState(27);
				}

				pushState(41);
				pushState(42);
				if (modeBit != 64) {
					pushState(41);
					pushState(42);
					pushState(43);
				}
			}
		}

		// players must exist before the availability count below reads it.
		if (players == null) {
			buildSquads();
		}

		setItemTarget(20, 7);

		currentMenu = menus[11];

		boolean canStart;

		if ((modeBit & 0xf00) != 0) {
			// at least 7 of the 11 players must be available
			int availableCount = 0;
			// Counts indices squadBase through squadBase + 10, from the top down.
			for (int i = 11; i-- > 0;) {
				if (! players[squadBase + i].unavailable) {
					availableCount++;
				}
			}
			canStart = availableCount >= 7;
		} else {
			canStart = true;
		}

		if (canStart)  {
			// currentMenu refers to the shared table row, so this write changes menus[11]
			// itself and lasts until the next write.
			currentMenu[0] = 20;
		} else {
			currentMenu[0] = 77;
		}

		loadItems(baseY);
		rightSoftKey = 3;
	}

	private static final void updatePreMatchMenu() {
		updateActionState();

		// Clears the slot state and leaves before anything is drawn.
		if (modeBit == 64 && (keyState[4] & 0x40) != 0) {
			clearSlotState();
			setState(-1);
			return;
		}

		handleInput(true);
		// Bit 0 alone does not force a full redraw.
		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(272, headerY);
			drawDemoLabel();
		}

		drawItemList(null);
		drawSoftKeys();
	}

	private static final void resetSelection() {
		selectedIndex = 0;

		leftSoftKey = -1;
		rightSoftKey = 3;

		firstVisible = 0;
		lastVisible = 6;

		chosenMember = -1;
		highlightColor = 14483473;
	}

	private static final void handleSwapPlayers() {
		updateActionState();

		if ((keyState[4] & 0x40) != 0) {
			setState(-1);
		}
		else if ((keyState[4] & 0x1010) != 0) {
			if (chosenMember == -1) {
				// first press: remember the chosen player
				chosenMember = selectedIndex;
				highlightColor = 0x88bbcc;
			} else {
				if (chosenMember != selectedIndex) {
					Command fieldPlayer, benchPlayer;

					int k = selectedIndex + squadBase;
					int k2 = chosenMember + squadBase;

					// both players in the same group (first 11 or the rest)
					if (chosenMember < 11 ^ selectedIndex >= 11) {
						swapPlayers(k2, k);
					}
					else {
						// Here one index is a field row (below 11) and the other is a bench row
						// (11 or more).
						if (chosenMember < 11) {
							fieldPlayer = players[k2];
							benchPlayer = players[k];
						} else {
							fieldPlayer = players[k];
							benchPlayer = players[k2];
						}

						// These early returns skip resetting chosenMember and skip drawing this
						// frame, so the first choice stays marked.
						if (benchPlayer.swapState == 2) {
							return;
						}

						if (fieldPlayer.unavailable || benchPlayer.unavailable) {
							return;
						}

						// Outside a match the two are swapped at once. During a match a pairing is
						// recorded instead, and pendingSwaps counts the pairings.
						if (GameState.currentMatch == null) {
							swapPlayers(k2, k);
						} else {
							if (fieldPlayer.partner != null) {
								// cancel an existing pairing
								if (benchPlayer.partner != fieldPlayer) {
									return;
								}

								fieldPlayer.swapState = 0;
								fieldPlayer.partner = null;
								benchPlayer.swapState = 0;
								benchPlayer.partner = null;

								pendingSwaps--;
							}
							else if (benchPlayer.partner == null && pendingSwaps < 3) {	// at most 3 pairings
								// The field side gets 2 and the bench side 1, and each points to
								// the other.
								fieldPlayer.swapState = 2;
								fieldPlayer.partner = benchPlayer;
								benchPlayer.swapState = 1;
								benchPlayer.partner = fieldPlayer;

								pendingSwaps++;
							}
							else {
								return;
							}
						}
					}
				}

				chosenMember = -1;
				highlightColor = 14483473;
			}
		}
		else {
			updateScroll();
		}

		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(48, lowerHeaderY);
		}

		drawItemList((byte) 3);
		// With chosenMember at -1, Java masks the shift count to 31, so the second term sets bit 31
		// rather than a row bit.
		drawFormation(currentTeam, 40, 51, 1 << selectedIndex | 1 << chosenMember, false);

		drawSoftKeys();
	}

	private static final void initFormation() {
		// Word layout: bit 12 selects row 0, bits 8-11 and 6-7 feed row 0, bits 2-5 hold the slot
		// number and bits 0-1 the variant. For example, 0x15 gives formationNumber = 5, selectedIndex = 6 and
		// variant 1.
		int formationWord = slotData[currentTeam][2];

		int formationNumber;
		if ((formationWord & 0x1000) != 0) {
			formationNumber = (formationWord >> 8) & 0xf;
			selectedIndex = 0;
		} else {
			formationNumber = (formationWord >> 2) & 0xf;
			selectedIndex = formationNumber + 1;
		}

		// Eleven rows of five shorts: text index or -1, slot number, variant count, current
		// variant, and the last drawn indent. Row 0 is the header row and rows 1 to 10 are
		// options.
		currentMenu = new short[5 * (10 + 1)];

		currentMenu[0] = 101;
		currentMenu[1] = (short) ((formationWord >> 8) & 0xf);
		currentMenu[2] = 1;
		currentMenu[3] = (short) ((formationWord >> 6) & 3);
		currentMenu[4] = 0;

		// one 5-entry row per selectable option
		for (int q = 0; q < 10; q++) {
			int j = 5 * (q + 1);
			currentMenu[j + 0] = -1;
			currentMenu[j + 1] = (short) q;
			// A variant count of 0 draws the row disabled, and 1 shows no letter.
			currentMenu[j + 2] = formationVariants[q];

			if (selectedIndex == q + 1) {
				currentMenu[j + 3] = (short) (formationWord & 3);
			} else {
				currentMenu[j + 3] = 0;
			}

			currentMenu[j + 4] = 0;
		}

		// Places the selection near the bottom of a six-row window: selectedIndex 8 gives rows 3
		// to 8.
		firstVisible = BitReader.max(0, selectedIndex - 5);
		lastVisible = firstVisible + 6;

		textLayout = new int[7];

		// The detail text index is 128 plus the slot number, and its height is cached in entry 4.
		textLayout[0] = formationNumber + 128;

		textLayout[1] = 113;
		textLayout[2] = 112;
		textLayout[3] = 20;
		textLayout[4] = textHeight(texts[textLayout[0]]);
		textLayout[5] = 112;
		textLayout[6] = 46;

		timerTicks = 45;
		leftSoftKey = -1;
		rightSoftKey = 3;
	}

	private static final void updateFormation() {
		// This offset still points at the row selected before this frame's input.
		int offset = 5 * selectedIndex;
		updateActionState();

		if (actionState == 1) {
			setState(-1);
		}
		// going up/down
		else if ((keyState[4] & 0x201) != 0 && selectedIndex > 0
		      || (keyState[4] & 0x8002) != 0 && selectedIndex < 10) {
			// Remember the old row so the loop below redraws it along with the new one.
			previousSelection = selectedIndex;

			if (selectedIndex != 0) {
				currentMenu[offset + 3] = 0;
			}

			if ((keyState[4] & 0x8002) != 0) {
				selectedIndex++;

				// The window is six rows and never ends past row 11.
				if (lastVisible < 11 && selectedIndex == lastVisible) {
					firstVisible++;
					lastVisible = firstVisible + 6;
					dirtyFlags |= 0x20;
				}
			}
			else {
				selectedIndex--;

				if (firstVisible > 0 && selectedIndex < firstVisible) {
					firstVisible--;
					lastVisible = firstVisible + 6;
					dirtyFlags |= 0x20;
				}
			}

			offset = selectedIndex * 5;

			short slotNo = currentMenu[offset + 1];

			// Keeps bits 6-11 and clears the row-0 flag, the slot bits and the variant, so a move
			// always starts at variant 0.
			slotData[currentTeam][2] &= 0xfc0;
			if (selectedIndex == 0) {
				slotData[currentTeam][2] |= 0x1000;
			} else {
				slotData[currentTeam][2] |= slotNo << 2;
			}

			// The cached frames depend on the slot word, so they are rebuilt after every change to
			// it.
			teamFormations[currentTeam] = buildFormationLayout(currentTeam);

			textLayout[0] = slotNo + 128;

			textLayout[2] = 112;
			textLayout[4] = textHeight(texts[textLayout[0]]);

			timerTicks = 45;
		}
		// left/right cycles the variant of the current row
		else if ((keyState[4] & 0x280c) != 0 && currentMenu[offset + 2] > 1) {
			int k2 = currentMenu[offset + 3];

			// left
			if ((keyState[4] & 0x804) != 0) {
				// Left wraps from 0 to count - 1 and right wraps through the modulo. With a count
				// of 3, left from 0 gives 2 and right from 2 gives 0.
				if (k2 > 0) {
					k2--;
				} else {
					k2 = currentMenu[offset + 2] - 1;
				}
			} else {
				// right
				k2++;
				k2 = k2 % currentMenu[offset + 2];
			}

			// Only bits 0-1 are replaced, so the variant must stay within 0..3 or it would spill
			// into the slot bits.
			slotData[currentTeam][2] = (slotData[currentTeam][2] & ~3) | k2;

			teamFormations[currentTeam] = buildFormationLayout(currentTeam);

			currentMenu[offset + 3] = (short) k2;
		} else {
			scrollTextBox(0);
		}

		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(47, lowerHeaderY);

			drawTitleBar(12, 17, 23, true);

			drawTeamInfo(0, 14, -1, false, false);
			drawTeamInfo(1, 14, -1, false, false);

			graphics.setColor(0x777777);
			graphics.fillRect(0, 30, 220, 53);
			drawHighlightBand(30, 83, (byte) 0);

			drawButton(1, 220, 90, 94, 6, true);
			drawText(texts[103], 159, 96, 3);

			// panel around the player picture
			drawPanel(112, 111, 106, 48);
		}

		int rowTop = 90;
		for (int rowIndex = firstVisible; rowIndex < lastVisible; rowIndex++) {
			int rowBase = rowIndex * 5;

			short k2 = currentMenu[rowBase + 4];
			int rowStyle;

			// rowStyle 2 is a disabled row and keeps its stored indent. The selected row is indented
			// 6 pixels and the others 0.
			if (currentMenu[rowBase + 2] == 0) {
				rowStyle = 2;
			} else if (rowIndex == selectedIndex) {
				rowStyle = 1;
				k2 = 6;
			} else {
				k2 = 0;
				rowStyle = 0;
			}

			// redraw only rows that changed, unless the whole screen is dirty
			if ((dirtyFlags & ~1) != 0 || rowIndex == selectedIndex || rowIndex == previousSelection) {
				graphics.setColor(backgroundColor);
				graphics.fillRect(0, rowTop, 110, 12);

				drawButton(rowStyle, 0, rowTop, 94, k2, false);

				String text;

				if (currentMenu[rowBase + 0] != -1) {
					text = texts[currentMenu[rowBase + 0]];
				} else {
					int h = currentMenu[rowBase + 1] * 3;
					// Three bytes per option are printed as signed numbers, so bytes 1, 2, 3 give
					// "1-2-3".
					text = "" + formationDigits[h] + '-' + formationDigits[h + 1] + '-' + formationDigits[h + 2];
				}

				// rows with several variants show a letter A, B, ...
				if (currentMenu[rowBase + 2] > 1) {
					// 65 is 'A', so variant 0 shows A and variant 1 shows B.
					text = text + ' ' + (char) (65 + currentMenu[rowBase + 3]);

					drawSelector(rowIndex, k2 + 27, k2 + 75, rowTop + 3);
				}

				drawText(text, k2 + 55, rowTop + 6, 3);
			}

			currentMenu[rowBase + 4] = k2;

			rowTop += 12;
		}

		if (dirtyFlags != 0) {
			drawFormation(0, 44, 56, 0, false);
			drawFormation(1, 176, 56, 0, true);
			drawScrollArrows(11, 110, 88, 163, 1);
		}

		graphics.setColor(0x222222);
		graphics.fillRect(112, 111, 106, 48);
		drawTextBox(0);
		drawSoftKeys();
	}

	private static final void initTeamSetupMenu() {
		if (previousState == 62) {
			reloadMenuResources(true);
		}

		currentMenu = menus[26];

		loadItems(baseY);

		rightSoftKey = 3;
	}

	private static final void updateTeamSetupMenu() {
		updateActionState();

		handleInput(true);
		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(127, headerY);
		}

		drawItemList(null);
		drawSoftKeys();
	}

	private static final void initHalfTimeMenu() {
		if (actionState == -1) {
			reloadMenuResources(true);
		}

		if (demoMode && demoType != 2) {
			currentMenu = menus[28];
		} else {
			currentMenu = menus[27];
		}

		setItemLocked(63, demoMode && demoType == 0);

		setItemLabel(63, continueLabelId);
		loadItems(50);

		rightSoftKey = -1;
	}

	private static final void updateHalfTimeMenu() {
		updateActionState();

		// Opens the request only when a text is set, the press is a confirm, and the selected
		// entry is 0. Any failure is ignored, and the screen still moves to state 65.
		if (demoLinkUrl != null && actionState == 0 && currentMenu[selectedIndex] == 0) {
			try {
				midlet.platformRequest(demoLinkUrl);
			} catch (Throwable t) {
			}

			setState(65);
		} else {
			handleInput(true);
		}

		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(breakTitleId, headerY);

			drawStatus();
			drawShootoutScore();
		}

		drawItemList(null);
		drawSoftKeys();
	}

	private static final void initMatchStats() {
		if (actionState == -1) {
			if (modeBit != 128 && (GameState.matchFlags & 2) == 0) {
				if ((GameState.matchFlags & 3) == currentTeam) {
					Navigator.play(8);
				} else {
					Navigator.play(9);
				}
			}

			reloadMenuResources(true);
			loadResources();

			leftSoftKey = 299;
			rightSoftKey = -1;
			return;
		}

		leftSoftKey = -1;
		rightSoftKey = 3;
	}

	private static final void drawStatsScreen() {
		updateActionState();

		if (actionState == 0) {
			setState(52);
		} else if (actionState == 1) {
			setState(-1);
		}

		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(269, headerY);

			drawStatus();
			drawShootoutScore();

			drawDivider(42);

			int statY = 45;
			// six rows of three values: left value, right value, label text index
			for (int j = 0; j < 6 * 3; j += 3) {
				int a = GameState.statistics[j + 0];
				int b = GameState.statistics[j + 1];

				String valueSuffix;
				// the first row is shown as percentages
				if (j == 0) {
					if (a == 0 && b == 0) {
						a = 50;
						b = 50;
					} else {
						// Integer percentages: 3 and 1 give 75 and 25. When both are zero the row
						// shows 50/50, which avoids dividing by zero.
						a = (a * 100) / (a + b);
						b = 100 - a;
					}

					valueSuffix = " %";
				} else {
					valueSuffix = "";
				}

				// j steps 0, 3, 6, so its low bit alternates and the rows alternate shades.
				if ((j & 1) != 0) {
					graphics.setColor(0x777777);
				} else {
					graphics.setColor(0xcccccc);
				}

				graphics.fillRect(0, statY, 220, 12);
				// The text is drawn at the vertical middle of the 12-pixel row.
				statY += 6;

				drawText(texts[GameState.statistics[j + 2]], 110, statY, 3);

				drawText(a + valueSuffix, 28, statY, 3);

				drawText(b + valueSuffix, 192, statY, 3);

				statY += 6;
			}

			drawDivider(statY);
		}

		drawSoftKeys();
	}

	private static final void resetListState() {
		leftSoftKey = -1;
		rightSoftKey = 3;

		firstVisible = 0;
		// always displaying 7 entries
		lastVisible = 7;
	}

	private static final void drawDetailList() {
		updateActionState();

		if (actionState == 1) {
			setState(-1);
			return;
		}

		// going up/down
		if ((keyState[4] & 0x201) != 0 && firstVisible > 0) {
			firstVisible--;
			lastVisible = firstVisible + 7;
		} else if ((keyState[4] & 0x8002) != 0 && lastVisible < GameState.eventCounts[0] + GameState.eventCounts[1]) {
			firstVisible++;
			lastVisible = firstVisible + 7;
		}

		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(165, headerY);

			drawStatus();
			drawShootoutScore();

			int row = firstVisible;
			// An empty list draws only the header area.
			if (GameState.eventPlayers[row] != null) {
				drawDivider(43);
				int y = 46;

				do {
					// two bytes per entry: minute (128 and up means added time) and team
					int minute = GameState.eventData[row << 1] & 0xff;
					byte eventTeam = GameState.eventData[(row << 1) + 1];

					graphics.setColor(0xcccccc);
					// left side
					graphics.fillRect(0, y, 130, 12);
					graphics.setColor(0x777777);
					// right side
					graphics.fillRect(130, y, 90, 12);

					graphics.drawImage(teamFlagImages[eventTeam], 15, y + 1, 20);

					String text = GameState.eventPlayers[row].playerName;
					// When the event's team differs from the player's own team, texts[166] is
					// appended to the name.
					if (eventTeam != GameState.eventPlayers[row].side) {
						text += " ( " + texts[166] + " )";
					}

					drawText(text, 40, y + 6, 6);
					// A minute of 130 is shown as "2 ' +".
					drawText((minute >= 128 ? (minute - 128) + " ' +" : minute + " '"), 175, y + 6, 3);

					y += 12;

					graphics.setColor(0x222222);
					graphics.fillRect(0, y, 220, 1);	// line
					y++;

					row++;
				} while (row < GameState.eventPlayers.length
				      && GameState.eventPlayers[row] != null
				      && row < firstVisible + 7);

				drawDivider(y - 1);
				drawScrollArrows(GameState.eventCounts[0] + GameState.eventCounts[1], 216, 35, y - 1 + 3 + 2, 8);
			}
		}

		drawSoftKeys();
	}

	private static final void initAfterMatchMenu() {
		if (actionState == -1) {
			reloadMenuResources(true);
		}

		if (demoMode && demoType != 2) {
			currentMenu = menus[29];
		}
		else if (modeBit == 2) {
			currentMenu = menus[30];
			setItemTarget(72, 44);
		}
		else if (modeBit == 128) {
			currentMenu = menus[31];
			setItemTarget(72, 13);
		}
		else if (modeBit == 4096) {
			if ((GameState.matchFlags & 3) == currentTeam) {
				currentMenu = menus[56];
				if (slotIds[otherSlot] == currentRound) {
					if (++currentRound == 32) {
						messageText = (rewardFlags & 1) == 0 ? texts[164] : null;
						rewardFlags |= 5;
						settingValues[3] = 4;
						setState(53);
					}
					saveProgress();
				}
			} else {
				currentMenu = menus[55];
			}
		}
		else {
			currentMenu = menus[29];

			if ((modeBit & 0xf00) != 0) {
				currentMenu[0] = 78;

				if ((modeBit & 0xa00) != 0) {
					setItemLabel(78, 96);
				} else {
					setItemLabel(78, 256);
				}

				if (currentRound < roundLimit - 1 && !competitionOver) {
					setItemTarget(78, 39);
				} else {
					setItemTarget(78, 55);
				}
			} else {
				currentMenu[0] = 71;
				setItemTarget(71, 7);
			}
		}

		loadItems(50);

		leftSoftKey = 299;
		rightSoftKey = -1;
	}

	private static final void updateAfterMatchMenu() {
		updateActionState();

		if (demoLinkUrl != null && actionState == 0 && currentMenu[selectedIndex] == 0) {
			try {
				midlet.platformRequest(demoLinkUrl);
			} catch (Throwable t) {
			}

			setState(65);
		} else {
			handleInput(true);
		}

		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(271, headerY);

			drawStatus();
			drawShootoutScore();
		}

		drawItemList(null);
		drawSoftKeys();
	}

	private static final void initCompetitionOutcome() {
		Navigator.play(10);
		leftSoftKey = 299;
		rightSoftKey = -1;

		pageIndex = 0;

		if (modeBit == 4096) {
			startBand(81, 2);
			statusText = texts[112];
		} else {
			startBand(titleId, 2);
			loadCompetitionImage(true);
			messageText = null;
			if (! divisionChange) {
				// '|' separates the lines for drawWrappedText.
				statusText = texts[80] + '|' + texts[titleId];
			} else {
				if (! topDivision) {
					statusText = texts[76];
				} else {
					statusText = texts[75];
				}
			}
		}

		saveSettings();
	}

	private static final void updateCompetitionOutcome() {
		updateActionState();

		if (actionState == 0) {
			// Each confirm advances one step: it first ends the animation, then opens the second
			// page if there is one, and only then leaves. Setting actionState to -1 consumes the
			// press.
			if (bandTimer > 0) {
				// skip the running animation first
				bandTimer = 0;
				actionState = -1;
			}
			else if (messageText != null && pageIndex == 0) {
				// show the second page
				pageIndex++;
				actionState = -1;
			}
			else {
				setState(-1);
			}
		}

		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
		}

		drawPanel(0, 88, 6);

		if (trophyImage != null) {
			graphics.drawImage(trophyImage, 110, 88, 3);
		}

		if (bandTimer > 0) {
			// Use the body font only for this call, then restore the default font.
			setFont(titleFont, titleFontMap);
			stepBand(88, false);
			// restore default
			setFont(smallFont, smallFontMap);
		}
		else if (pageIndex == 0) {
			drawWrappedText(statusText, '|', 110, 88, 3, -1);
		}
		else if (messageText != null) {
			setFont(titleFont, titleFontMap);
			drawText(texts[5], 110, 78, 33);
			setFont(smallFont, smallFontMap);

			drawWrappedText(messageText, '|', 110, 82, 17, -1);
		}

		drawSoftKeys();
	}

	private static final void initUnlockNotice() {
		saveSettings();

		Navigator.play(10);
		leftSoftKey = 299;
		rightSoftKey = -1;

		pageIndex = 0;
	}

	private static final void updateUnlockNotice() {
		// wait for any key
		updateActionState();

		if (actionState == 0) {
			setState(-1);
		}

		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
			drawPanel(0, 88, 6);

			setFont(titleFont, titleFontMap);
			drawText(texts[5], 110, 78, 33);
			setFont(smallFont, smallFontMap);

			drawWrappedText(messageText, '|', 110, 82, 17, -1);
		}

		drawSoftKeys();
	}

	private static final void initCompetitionEndMenu() {
		loadTeamNames();

		if ((modeBit & 0xa00) != 0) {
			titleId = 96;
		} else {
			titleId = 256;
		}

		if (modeBit == 1024 && ! competitionOver) {
			currentMenu = menus[42];

			setItemLabel(76, 257);

			setItemTarget(76, 37);
		} else {
			currentMenu = menus[41];

			if ((modeBit & 0xa00) != 0) {
				if ((formatFlags & 1) != 0) {
					setItemTarget(76, 38);
				} else if ((formatFlags & 16) != 0) {
					setItemTarget(76, 39);
				} else {
					setItemTarget(76, 36);
				}

				setItemLabel(76, 93);
			} else {
				setItemLabel(76, 257);
				setItemTarget(76, 37);
			}
		}

		loadItems(baseY);

		rightSoftKey = -1;
	}

	private static final void updateCompetitionMenu() {
		updateActionState();

		handleInput(true);

		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(titleId, headerY);
		}

		drawItemList(null);
		drawSoftKeys();
	}

	private static final void updateTimedScreen() {
		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
			drawPanel(0, 88, 6);
			drawText(texts[98], 110, 88, 3);
		}

		// leave once the timer has run out
		if (timerTicks != 0) {
			timerTicks--;
		} else {
			setState(-1);
		}
	}

	private static final void initExtrasMenu() {
		currentMenu = menus[50];

		loadItems(baseY);
		rightSoftKey = 3;
	}

    private static final void paintExtrasMenu() {
        updateActionState();
        handleInput(true);

        // Any repaint bit other than bit 0 redraws the background, title and items. Bit 0 alone
        // only reaches the soft keys and overlays.
        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(267, headerY);
            drawDemoLabel();
        }

        drawItemList(null);
        drawSoftKeys();
    }

    private static final void enterUnlockGallery() {
        leftSoftKey = -1;
        rightSoftKey = 3;
        pageIndex = 0;

        loadTitleImage();
    }

    private static final void paintUnlockGallery() {
        updateActionState();

        if (actionState == 1) {
            setState(-1);
            return;
        }

        if (turnPage(16)) {
            loadTitleImage();
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(141, headerY);
            drawButton(1, 0, 16, 200, 0, false);
            drawText(texts[trophyTitleIds[pageIndex]], 110, 22, 3);
            drawSelector(selectedIndex, 38, 174, 19);
            drawPanel(110, 32, 17);

            graphics.drawImage(trophyImage, 110, 86, 3);
            graphics.setColor(13421772);
            graphics.fillRect(0, 147, 220, 12);
            drawHighlightBand(147, 159, (byte) 0);

            int x = 23;

            // one marker per page: current, unlocked or locked
            for (int slot = 0; slot < 16; slot++) {
                int fillColor;

                if (pageIndex == slot) {
                    graphics.setColor(10031377);
                    fillColor = 15636753;

                } else if ((unlockMask & 1 << slot) != 0) {
                    graphics.setColor(4500189);
                    fillColor = 30651;

                } else {
                    graphics.setColor(8952200);
                    fillColor = 7829367;
                }

                graphics.drawRect(x, 149, 7, 7);
                graphics.setColor(fillColor);
                graphics.fillRect(x + 1, 150, 6, 6);

                x += 11;
            }
        }

        drawSoftKeys();
    }

    private static final void enterResetConfirm() {
        currentMenu = menus[16];
        setItemTarget(12, 60);
        textBoxHeight = textHeight(texts[330]) + 10;
        loadItems(-1);

        rightSoftKey = 3;
    }

    private static final void paintResetConfirm() {
        updateActionState();
        handleInput(true);

        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(123, headerY);
            drawBanner(texts[330], bannerTop);
        }

        drawItemList(null);
        drawSoftKeys();
    }

    private static final void resetSaveData() {
        unlockMask = 0;
        rewardFlags = 0;
        difficulty = 0;
        unlockedChallenge = 0;

        // Only value 3 of this setting is reset; 0 to 2 survive a reset.
        if (settingValues[2] == 3) {
            settingValues[2] = 0;
        }

        settingValues[3] = 3;

        setItemLocked(86, true);
        setItemLocked(90, true);
        // Bit 0x10 of saveFlags is cleared before settings are stored, as in enterRoundResult.
        saveFlags &= -17;

        // Both record tables are rewritten with 25-byte defaults, the same length recordHighScore
        // packs. "fgc" is the time table and "fkc" the points table.
        saveRecord("fgc", buildDefaultRecords(true), 25);
        saveRecord("fkc", buildDefaultRecords(false), 25);

        clearSaves(true);
        deleteProgress();

        // paintResetDone counts this down once per call, so the message stays for 28 calls (27
        // down to 0) before leaving.
        timerTicks = 27;

        popState();
    }

    private static final void paintResetDone() {
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawPanel(0, 88, 6);
            drawWrappedText(texts[97], '|', 110, 88, 3, -1);
        }

        if (timerTicks == 0) {
            setState(-1);
        } else {
            timerTicks--;
        }
    }

    private static final void enterLanguageMenu() {
        currentMenu = menus[0];
        loadItems(baseY);

        int language = settingValues[4];
        animFrame = language;
        selectedIndex = language;

        // If the stored choice lies past the visible window, the window scrolls so the choice is
        // the last visible row.
        if (language >= lastVisible) {
            firstVisible = selectedIndex - visibleRows + 1;
            lastVisible = selectedIndex + 1;
        }

        rightSoftKey = 3;
    }

    private static final void paintLanguageMenu() {
        updateActionState();
        handleInput(true);

        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(239, headerY);
            drawDemoLabel();
        }

        drawItemList(null);
        drawSoftKeys();
    }

    private static final void enterMinigameMenu() {
        currentMenu = menus[43];

        setItemStatus(49, (byte) 16, 41);
        loadItems(baseY);

        // Only the first itemCount items have a description; its text id is every second
        // entry of modeHelpTexts from 16.
        if (selectedIndex < itemCount) {
            statusText = texts[modeHelpTexts[16 + (selectedIndex << 1)]];
            textBoxHeight = textHeight(statusText) + 10;
        }

        rightSoftKey = 3;
    }

    private static final void paintMinigameMenu() {
        updateActionState();
        handleInput(true);

        // When the selection changes, the description and its box height are reloaded. Flag 32
        // forces a full redraw because the box size may have changed.
        if ((keyState[4] & 0x8203) != 0 && selectedIndex < itemCount) {
            statusText = texts[modeHelpTexts[16 + (selectedIndex << 1)]];
            textBoxHeight = textHeight(statusText) + 10;
            dirtyFlags |= 32;
        }

        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(10, headerY);
            drawDemoLabel();

            if (selectedIndex < itemCount) {
                graphics.setColor(7829367);
                graphics.fillRect(0, 130, 220, textBoxHeight);
                drawHighlightBand(130, 130 + textBoxHeight, (byte) 0);

                drawWrappedText(statusText, '|', 110, 130 + (textBoxHeight >> 1), 3, -1);
            }
        }

        drawItemList(null);
        drawSoftKeys();
    }

    private static final void enterMemberSelect() {
        if (GameState.restartKind != -1) {
            if (modeBit == 32) {
                selectedIndex = GameState.selectedSlot;
            } else {
                selectedIndex = GameState.selectedUnit.listIndex;
            }

            reloadMenuResources(true);

        } else {
            selectedIndex = 0;
            buildSquads();
        }

        leftSoftKey = 299;
        rightSoftKey = 3;
        firstVisible = 0;
        lastVisible = 6;
        highlightColor = 14483473;
    }

    private static final void paintMemberSelect() {
        updateActionState();

        if ((keyState[4] & 0x40) != 0) {
            if (GameState.restartKind == -1) {
                clearSlotState();
            }

            setState(-1);
            return;
        }

        if ((keyState[4] & 0x1030) != 0) {
            if (modeBit == 32) {
                highlightColor = 8960972;

                if (GameState.restartKind == -1) {
                    // Indexes 11 and up are bench entries. Index 11 replaces slot 0, and any
                    // higher index replaces slot 10.
                    if (selectedIndex >= 11) {
                        if (selectedIndex == 11) {
                            chosenMember = 0;
                        } else {
                            chosenMember = 10;
                        }

                        swapPlayers(chosenMember, selectedIndex);
                        GameState.selectedSlot = chosenMember;
                    } else {
                        GameState.selectedSlot = selectedIndex;
                    }

                    setState(13);
                } else {
                    if (selectedIndex >= 11) {
                        if (selectedIndex == 11) {
                            chosenMember = 0;
                        } else {
                            chosenMember = 10;
                        }

                        // squadBase selects this player's block within players.
                        Command member = players[chosenMember + squadBase];
                        member.partner = players[selectedIndex + squadBase];

                        GameState.setSubstitute(member);
                        GameState.selectedSlot = chosenMember;
                    } else {
                        GameState.selectedSlot = selectedIndex;
                    }

                    // Only the newly selected lineup member is left active.
                    GameState.selectedUnit.unavailable = true;
                    GameState.lineupChanged = true;
                    GameState.selectedUnit = GameState.lineup[GameState.selectedSlot];
                    GameState.selectedUnit.unavailable = false;

                    setState(-1);
                }
            } else {
                // Slot 0, bench entries and inactive members cannot be chosen here, and choosing
                // the current member makes no change.
                if (selectedIndex != 0 && selectedIndex < 11 && !players[selectedIndex + squadBase].unavailable) {
                    highlightColor = 8960972;

                    if (selectedIndex != GameState.selectedUnit.slotIndex) {
                        if (GameState.restartKind == 10) {
                            GameState.setCornerTaker(players[selectedIndex + squadBase]);
                        } else if (GameState.restartKind == 6) {
                            GameState.setThrowInTaker(players[selectedIndex + squadBase]);
                        } else if (GameState.restartKind >= 14) {
                            GameState.setKickTaker(players[selectedIndex + squadBase]);
                        }

                        GameState.refresh(true);
                    }

                    setState(-1);
                }
            }
        }

        updateScroll();

        // The left soft key appears only on rows that can be chosen in this mode.
        if (modeBit != 32) {
            if (selectedIndex != 0 && selectedIndex < 11) {
                leftSoftKey = 299;
            } else {
                leftSoftKey = -1;
            }
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(337, lowerHeaderY);
        }

        drawItemList((byte) 1);
        drawFormation(currentTeam, 40, 51, 1 << selectedIndex, false);
        drawSoftKeys();
    }

    private static final void enterRoundResult() {
        loadMenuImages(true);

        leftSoftKey = 299;
        rightSoftKey = -1;

        GameState.finish();
        newRecordRow = -1;

        saveFlags &= -17;
        saveSettings();
    }

    private static final void paintRoundResult() {
        updateActionState();

        if (actionState == 0) {
            if (GameState.round >= GameState.roundCount - 1) {
                resetGame(true);
                loadRecordTable(false);

                setState(73);

                // recordTable[14] is the value of the fifth, lowest-placed entry in the points
                // table. A total above it earns a place, so 57 is pushed after the saved return
                // state. The table is only needed for this comparison and is released at once.
                if (GameState.totalScore > recordTable[14]) {
                    pushState(nextState);
                    if ((rewardFlags & 2) == 0) {
                        messageText = texts[434];
                        pushState(54);
                    }
                    pushState(57);

                    nextState = 71;
                    setItemLocked(86, false);
                    setItemLocked(90, false);
                    rewardFlags |= 2;
                    saveSettings();
                }

                recordTable = null;
            } else {
                setState(-1);
            }
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(17, headerY);

            int boxHeight = 12 + fontHeight * 3;
            drawButton(1, 0, 14, 195, 0, false);
            drawText(texts[152], 10, 20, 6);

            drawText(Integer.toString(GameState.round + 1) + '/' + Integer.toString(GameState.roundCount), 125, 20, 10);

            graphics.setColor(7829367);
            graphics.fillRect(0, 31, 220, boxHeight);
            drawHighlightBand(31, boxHeight + 31, (byte) 0);
            drawText(texts[23], 10, 33, 20);
            // The shift drops the low 8 bits, so a distance of 2560 shows as 10.
            drawText(Integer.toString(GameState.distance >> 8) + texts[25], 70, 33, 20);
            drawText(Integer.toString(GameState.distanceScore), 150, 33, 24);

            int y = 33 + fontHeight + 4;

            drawText(texts[15], 10, y, 20);
            // Angle units map 64 to 0 degrees and 0 to 90 degrees; an angle of 32 shows 45.
            drawText(Integer.toString(90 - GameState.angle * 90 / 64) + '\u00B0', 70, y, 20);
            drawText(Integer.toString(GameState.angleScore), 150, y, 24);

            y += fontHeight + 4;
            drawText(texts[45], 10, y, 20);
            drawText(GameState.resultText(), 70, y, 20);
            drawText(Integer.toString(GameState.timeScore), 150, y, 24);

            y = boxHeight + 36;

            drawButton(0, 220, y, 195, 0, true);
            drawText(texts[32], 40, y + 6, 6);
            drawText(Integer.toString(GameState.baseScore), 150, y + 6, 10);
            drawText(' ' + texts[27], 150, y + 6, 6);

            y += 17;
            boxHeight = 19 + (fontHeight << 2);

            graphics.setColor(7829367);
            graphics.fillRect(0, y, 220, boxHeight);
            drawHighlightBand(y, y + boxHeight, (byte) 0);

            y += 4;
            drawText(texts[35], 10, y, 20);
            drawText('#' + Integer.toString(GameState.position), 70, y, 20);
            drawText("/ " + Integer.toString(GameState.position), 110, y, 20);
            drawText(Integer.toString(GameState.positionScore), 150, y, 24);

            y += 4 + fontHeight;

            String multiplierText, difficultyMultiplier;
            int firstLabelId;
            int secondLabelId;

            // Flags [3] and [2] of the round's conditions pick the labels and the shown
            // multiplier: both 1 gives 1.0, only [3] gives 0.7, only [2] gives 0.5, neither gives
            // 0.3.
            if (GameState.roundConditions[GameState.round][3] == 1 && GameState.roundConditions[GameState.round][2] == 1) {
                firstLabelId = 38;
                secondLabelId = 38;
                multiplierText = "x 1.0";
            } else if (GameState.roundConditions[GameState.round][3] == 1 && GameState.roundConditions[GameState.round][2] == 0) {
                firstLabelId = 38;
                secondLabelId = 39;
                multiplierText = "x 0.7";
            } else if (GameState.roundConditions[GameState.round][3] == 0 && GameState.roundConditions[GameState.round][2] == 1) {
                firstLabelId = 39;
                secondLabelId = 38;
                multiplierText = "x 0.5";
            } else {
                firstLabelId = 39;
                secondLabelId = 39;
                multiplierText = "x 0.3";
            }

            drawText(texts[51], 10, y, 20);
            drawText(texts[firstLabelId], 70, y, 20);

            // + binds tighter than >>, so this advances (fontHeight + 4) / 2, half a row. The two
            // half steps place the multiplier between the two condition rows.
            y += fontHeight + 4 >> 1;

            drawText(multiplierText, 110, y, 20);
            drawText(Integer.toString(GameState.conditionScore), 150, y, 24);

            y += fontHeight + 4 >> 1;

            drawText(texts[36], 10, y, 20);
            drawText(texts[secondLabelId], 70, y, 20);

            y += 4 + fontHeight;
            // Only values 0 to 2 have their own multiplier; any other value shows 1.4. texts[19 +
            // settingValues[2]] must still be a valid label for it.
            switch (settingValues[2]) {
                case 0:
                    difficultyMultiplier = "x 0.8";
                    break;

                case 1:
                    difficultyMultiplier = "x 1.0";
                    break;

                case 2:
                    difficultyMultiplier = "x 1.2";
                    break;

                default:
                    difficultyMultiplier = "x 1.4";
            }

            drawText(texts[18], 10, y, 20);
            drawText(texts[19 + settingValues[2]], 70, y, 20);
            drawText(difficultyMultiplier, 110, y, 20);
            drawText(Integer.toString(GameState.difficultyScore), 150, y, 24);

            y += fontHeight + 9;
            drawButton(0, 220, y, 195, 0, true);
            drawText(texts[33], 40, y + 6, 6);
            drawText(Integer.toString(GameState.difficultyScore), 150, y + 6, 10);
            drawText(' ' + texts[27], 150, y + 6, 6);

            y += 14;
            drawButton(1, 220, y, 195, 0, true);

            y += 6;
            drawText(texts[34], 40, y, 6);
            drawText(Integer.toString(GameState.totalScore), 150, y, 10);
            drawText(' ' + texts[27], 150, y, 6);
        }

        drawSoftKeys();
    }

    private static final void enterMatchEnd() {
        resetGame(true);

        leftSoftKey = 299;
        rightSoftKey = -1;
        newRecordRow = -1;
    }

    private static final void paintMatchEnd() {
        updateActionState();

        if (actionState == 0) {
            if (GameState.results[currentTeam] == 0) {
                setState(72);
            } else {
                setState(74);
                loadRecordTable(true);

                // In the time table, a place is earned by beating the fifth entry with a smaller
                // time.
                if (GameState.timeTaken < recordTable[14]) {
                    pushState(nextState);
                    pushState(57);

                    nextState = 71;
                }

                recordTable = null;
            }
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawPanel(0, 88, 6);
            drawTextRow(154, headerY);

            if (GameState.results[currentTeam] == 0) {
                setFont(titleFont, titleFontMap);
                drawText(texts[13], 110, 83, 33);
                setFont(smallFont, smallFontMap);
                drawWrappedText(texts[11], '|', 110, 87, 17, -1);
            } else {
                setFont(titleFont, titleFontMap);
                drawText(texts[435], 110, 83, 33);
                setFont(smallFont, smallFontMap);
                drawText(GameState.resultText(), 110, 87, 17);
            }
        }

        drawSoftKeys();
    }

    private static final void recordHighScore() {
        int score;

        if (modeBit == 64) {
            loadRecordTable(true);
            score = GameState.timeTaken;
        } else {
            loadRecordTable(false);
            score = GameState.totalScore;
        }

        // entries are (name id, member id, value); shift lower entries down to make room
        int pos;
        // The table holds five entries of three ints, best first. Starting at pos 9 drops the
        // fifth entry (index 12) by copying the fourth over it. When the loop ends without a
        // break, pos is -3 and the new entry lands at index 0. Time tables (modeBit 64) stop
        // where the new value is greater, so they stay ascending. Point tables (32) stop where it
        // is smaller, so they stay descending. Any other modeBit never breaks and always inserts
        // at the top.
        for (pos = 9; pos >= 0; pos -= 3) {
            int existing = recordTable[pos + 2];

            if (modeBit == 64 && score > existing || modeBit == 32 && score < existing) {
                break;
            }

            recordTable[pos + 3] = recordTable[pos];
            recordTable[pos + 3 + 1] = recordTable[pos + 1];
            recordTable[pos + 3 + 2] = existing;
        }

        // Name id 5 marks the player's own entry; paintRecordTable shows it with texts[46] instead
        // of a stored name.
        recordTable[pos + 3] = 5;
        recordTable[pos + 3 + 1] = slotData[currentTeam][0];
        recordTable[pos + 3 + 2] = score;

        // Rows run 0 to 4: pos stays at -3 when the new value beats every entry, giving row 0, and
        // a stop at pos 9 gives row 4.
        newRecordRow = (pos + 3) / 3;
        byte[] data = new byte[25];

        // each entry packs into 5 bytes: one byte, then two 16-bit values high byte first
        int offset = 0;
        int index = 0;
        while (index < 15) {
            data[offset] = (byte) recordTable[index++];
            data[offset + 1] = (byte) (recordTable[index] >> 8);
            data[offset + 2] = (byte) recordTable[index++];
            data[offset + 3] = (byte) (recordTable[index] >> 8);
            data[offset + 4] = (byte) recordTable[index++];
            offset += 5;
        }

        if (modeBit == 64) {
            saveRecord("fgc", data, 25);
            animFrame = 154;
        } else {
            saveRecord("fkc", data, 25);
            animFrame = 28;
        }

        recordTable = null;

        leftSoftKey = 299;
        rightSoftKey = -1;
    }

    private static final void paintNewRecord() {
        updateActionState();

        if (actionState == 0) {
            setState(-1);
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(animFrame, headerY);
            drawPanel(0, 88, 6);

            setFont(titleFont, titleFontMap);
            drawText(texts[81], 110, 83, 33);
            setFont(smallFont, smallFontMap);

            String s1 = texts[26] + '|';
            String s2;
            if (modeBit == 64) {
                s2 = s1 + GameState.resultText();
            } else {
                s2 = s1 + Integer.toString(GameState.totalScore) + ' ' + texts[27];
            }

            drawWrappedText(s2, '|', 110, 87, 17, -1);
        }

        drawSoftKeys();
    }

    private static final void enterRecordsMenu() {
        currentMenu = menus[44];

        if (modeBit == 32) {
            setItemTarget(73, 13);
            currentMenu[2] = 89;
            animFrame = 152;
        } else {
            setItemTarget(73, 44);
            currentMenu[2] = 90;
            animFrame = 154;
        }

        loadItems(baseY);
        rightSoftKey = -1;
    }

    private static final void paintRecordsMenu() {
        updateActionState();
        handleInput(true);

        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(animFrame, headerY);
        }

        drawItemList(null);
        drawSoftKeys();
    }

    private static final void enterRecordTable() {
        if (currentState == 74) {
            animFrame = 154;
            loadRecordTable(true);
        } else {
            animFrame = 30;
            loadRecordTable(false);
        }

        // From states 58 and 72 no row is highlighted. Otherwise newRecordRow keeps the row set by
        // recordHighScore.
        if (previousState != 58 && previousState != 72) {
            leftSoftKey = 299;
            rightSoftKey = -1;
        } else {
            newRecordRow = -1;
            leftSoftKey = -1;
            rightSoftKey = 3;
        }

        openResource("/o");
        loadBlock(0, 23292);
        closeStream();
    }

    private static final void paintRecordTable() {
        updateActionState();

        if (actionState == 0) {
            setState(72);
            return;
        }

        if (actionState == 1) {
            setState(-1);
            return;
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(animFrame, headerY);

            int rowY = tableTop;
            drawDivider(rowY - 3);

            for (int row = 0; row < 5; row++) {
                int base = row * 3;
                int nameId;
                String name;

                // Member ids index the block that enterRecordTable loads from "/o" into
                // dataBlock. That load must come before this paint.
                if ((nameId = recordTable[base]) == 5) {
                    name = texts[46];
                } else if (currentState == 74) {
                    name = timeRecordNames[nameId];
                } else {
                    name = pointRecordNames[nameId];
                }

                String valueText;
                if (currentState == 74) {
                    valueText = GameState.formatTime(recordTable[base + 2]);
                } else {
                    valueText = Integer.toString(recordTable[base + 2]) + ' ' + texts[27];
                }

                int rowColor;
                int textColor;

                if (row == newRecordRow) {
                    rowColor = 12312029;
                    textColor = 6723993;
                } else {
                    rowColor = 7829367;
                    textColor = 13421772;
                }

                rowY = drawRow(rowY, row + 1, dataBlock[recordTable[base + 1]] & 0xff, name, valueText, rowColor, textColor);
            }

            drawDivider(rowY - 1);
        }

        drawSoftKeys();
    }

    private static final void enterRestartConfirm() {
        currentMenu = menus[16];

        if (modeBit == 32) {
            setItemTarget(12, 13);
        } else {
            setItemTarget(12, 44);
        }

        textBoxHeight = textHeight(texts[42]) + 10;
        loadItems(-1);
        // + binds tighter than >>, so the content moves down by half of the message box plus 8.
        // paintRestartConfirm draws the message back above it at listTop - textBoxHeight - 8.
        listTop += textBoxHeight + 8 >> 1;

        rightSoftKey = 3;
    }

    private static final void paintRestartConfirm() {
        updateActionState();
        handleInput(true);

        if ((dirtyFlags & ~1) != 0) {
            GameState.drawScene();

            drawHeaderRow(43);
            drawBanner(texts[42], listTop - textBoxHeight - 8);
        }

        drawItemList(null);
        drawSoftKeys();
    }

    private static final void enterTeamMenu() {
        // A zero stateStack resets the state stack before the menu opens.
        if (stateStack == 0L) {
            resetStateStack();
        }

        chosenMember = 0;

        players = null;
        entryNames = null;

        // Bit 0x20 of saveFlags selects menu 52. Without it, the colour and name buffers are
        // allocated fresh for 16 members.
        if ((saveFlags & 0x20) != 0) {
            currentMenu = menus[52];
        } else {
            currentRound = 0;

            memberStats = new int[16];
            memberNames = new String[16];

            currentMenu = menus[51];
        }

        loadItems(baseY);
        rightSoftKey = 3;
    }

    private static final void paintTeamMenu() {
        updateActionState();
        handleInput(true);

        if (actionState == 0 && currentMenu[selectedIndex] != 95) {
            openResource("/m");

            if (currentMenu[selectedIndex] == 93) {
                if (selectedIndex == 3) {
                    savedSparePoints = 540;
                } else {
                    loadBlock(2107, 219);

                    // 16 RGB colours, 3 bytes each, per preset
                    int offset = 75 + selectedIndex * 48;
                    for (int c = 0; c < 16; c++) {
                        memberStats[c] = (dataBlock[offset++] & 0xff) << 16 | (dataBlock[offset++] & 0xff) << 8 | dataBlock[offset++] & 0xff;
                    }

                    savedSparePoints = 0;
                }
            }

            // 56 bytes become single chars, one per byte value 0 to 255.
            loadBlock(2326, 56);
            nameCharset = new char[56];

            for (int c = 0; c < 56; c++) {
                nameCharset[c] = (char) (dataBlock[c] & 0xff);
            }

            releaseBuffers();

            // The palette chosen here is saved so that confirming in paintMemberEdit restores it.
            sparePoints = savedSparePoints;
            buildPlayers(false);

            teamFormations[0] = buildFormationLayout(0);
        }

        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);

            if ((saveFlags & 0x20) != 0) {
                drawTextRow(155, headerY);
            } else {
                drawTextRow(321, headerY);
            }
        }

        drawItemList(null);
        drawSoftKeys();
    }

    /**
     * This keeps a six-row window with the chosen slot fourth, clamped to the 16 members. Slot 2
     * gives rows 0 to 6. Slot 14 would give 11 to 17, so it is clamped to 10 to 16.
     */
    private static final void enterMemberEdit() {
        selectedIndex = chosenMember;
        firstVisible = selectedIndex - 3;
        lastVisible = firstVisible + 6;

        if (firstVisible < 0) {
            firstVisible = 0;
            lastVisible = 6;
        } else if (lastVisible > 16) {
            lastVisible = 16;
            firstVisible = 10;
        }

        highlightColor = 14483473;
        leftSoftKey = 299;
        rightSoftKey = 3;
    }

    private static final void paintMemberEdit() {
        updateActionState();

        if ((keyState[4] & 0x40) != 0) {
            setState(-1);

        } else if ((keyState[4] & 0x20) != 0) {
            savedSparePoints = sparePoints;

            // pack six 4-bit attributes per member
            for (int member = 0; member < 16; member++) {
                byte[] attributes = players[squadBase + member].skills;
                int packed = 0;

                for (int a = 0; a < 6; a++) {
                    // Each attribute is masked to 4 bits and stored at bit 4a. Attributes
                    // {1,2,3,4,5,6} pack to 0x654321. memberStats is reused here to hold these
                    // packed values rather than colours.
                    packed |= (attributes[a] & 0xf) << (a << 2);
                }

                memberStats[member] = packed;

                memberNames[member] = players[squadBase + member].playerName;
            }

            openResource("/m");

            loadBlock(2107, 219);
            closeStream();

            // per attribute: count the 15 thresholds reached by the team total
            int offset = 0;
            // Only the first five of the six attributes are rated, so ratings uses 20 bits.
            int ratings = 0;
            for (int a = 0; 5 != a; a++) {

                int total = 0;

                for (int member = 0; 16 != member; member++) {
                    total += players[squadBase + member].skills[a];
                }

                int level = 0;
                // offset is not reset between attributes, so attribute a reads threshold bytes 15a
                // to 15a+14 (75 bytes for all five). level ranges 0 to 15, so it fits the 4 bits
                // given to it. A total that reaches 7 thresholds gets level 7.
                int end = offset + 15;
                for (; end != offset; offset++) {
                    if ((dataBlock[offset] & 0xff) <= total) {
                        level++;
                    }
                }

                ratings |= level << (a << 2);
            }

            slotData[currentTeam][3] = ratings;

            releaseBuffers();

            saveProgress();
            setState(-1);

            // This runs after setState(-1), and nextState is only replaced once its old value
            // has been pushed.
            pushState(nextState);
            nextState = 57;

        } else if ((keyState[4] & 0x1010) != 0) {
            chosenMember = selectedIndex;
            setState(80);

        } else {
            updateScroll();
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(155, lowerHeaderY);
        }

        drawItemList((byte) 4);
        drawFormation(currentTeam, 40, 51, 1 << selectedIndex, false);
        drawSoftKeys();
    }

    private static final void initUnitSetup() {
        selectedIndex = 0;
        highlightColor = 8960972;
        // Stats are copied from the player only when editedStats is null. On later entries the
        // edits in progress survive.
        if (editedStats == null) {
            animFrame = 0;
            statBudget = 0;
            statusText = players[chosenMember].playerName;
            editedStats = new byte[6];
            System.arraycopy(players[chosenMember].skills, 0, editedStats, 0, 6);
            for (int n = 0; n < 6; ++n) {
                byte by = editedStats[n];
                // settingValues[22+2n] holds stat n and settingValues[23+2n] its upper limit, stat +
                // sparePoints + 1 capped at 16. Stat 9 with sparePoints 3 gives 13; stat 12 with
                // sparePoints 3 gives 16.
                GameCanvas.settingValues[22 + (n << 1)] = by;
                // statBudget keeps the total of the six stats as first copied, less the free points
                // committed to sparePoints. Later point budgets are measured against it.
                statBudget += by;
                GameCanvas.settingValues[22 + (n << 1) + 1] = by + sparePoints < 15 ? by + sparePoints + 1 : 16;
            }
        }
        currentMenu = menus[53];
        loadItems(93);
        leftSoftKey = -1;
        rightSoftKey = 3;
    }

    private static final void updateUnitSetup() {
        updateActionState();
        // Item 103 zeroes every stat and moves the whole total into animFrame as free points.
        if (currentMenu[selectedIndex] == 103 && actionState == 0) {
            animFrame = statBudget;
            for (int n = 0; n < 6; ++n) {
                GameCanvas.settingValues[22 + (n << 1)] = 0;
                editedStats[n] = 0;
                GameCanvas.settingValues[22 + (n << 1) + 1] = animFrame + sparePoints < 15 ? animFrame + sparePoints + 1 : 16;
            }
            actionState = -1;
        } else {
            // Item 104 commits: unspent points go into sparePoints, and the stats and name are
            // written back to the player.
            if (actionState == 0 && currentMenu[selectedIndex] == 104) {
                sparePoints += animFrame;
                statBudget -= animFrame;
                animFrame = 0;
                System.arraycopy(editedStats, 0, players[chosenMember].skills, 0, 6);
                players[chosenMember].playerName = statusText;
            }
            handleInput(true);
            if (currentMenu[selectedIndex] >= 96 && currentMenu[selectedIndex] <= 101 && (keyState[4] & 0x280C) != 0) {
                // Items 96..101 edit stat selectedIndex, so those items must sit at list positions
                // 0..5.
                editedStats[selectedIndex] = (byte)GameCanvas.settingValues[22 + (selectedIndex << 1)];
                int n = 0;
                for (int i = 0; i < 6; ++i) {
                    n += editedStats[i];
                }
                // Free points equal the kept total minus the current sum. Each limit becomes
                // value + sparePoints + free + 1, capped at 16. Total 30 with current sum 27 leaves
                // 3 free, so a stat of 5 with sparePoints 0 may reach 9.
                animFrame = statBudget - n;
                for (int i = 0; i < 6; ++i) {
                    int n2 = GameCanvas.settingValues[22 + (i << 1)];
                    GameCanvas.settingValues[22 + (i << 1) + 1] = n2 + sparePoints + animFrame < 15 ? n2 + sparePoints + animFrame + 1 : 16;
                }
            }
        }
        if (GameCanvas.dirtyFlags != 0) {
            GameCanvas.drawGradientBackground(0, 6715272);
            GameCanvas.drawTextRow(117, lowerHeaderY);
            GameCanvas.drawTitleBar(12, 17, 42, false);
            GameCanvas.drawText(statusText, 20, 19, 6);
            GameCanvas.drawText(new StringBuffer().append(String.valueOf(sparePoints + animFrame)).append(' ').append(texts[27]).toString(), 190, 19, 10);
            GameCanvas.drawPlayerStats(players[chosenMember].skills, editedStats, 1, currentMenu[selectedIndex] == 101);
        }
        GameCanvas.drawItemList(null);
        GameCanvas.drawSoftKeys();
    }

    private static final void loadNameChars() {
        selectedIndex = 0;
        leftSoftKey = 299;
        rightSoftKey = 3;
        char[] nameChars = new char[statusText.length()];
        int n = nameChars.length;
        statusText.getChars(0, n, nameChars, 0);
        nameBuffer = new byte[12];
        // Only the first 12 characters are kept. Positions past a shorter name stay 0, that is,
        // nameCharset[0].
        for (int i = 0; i < 12 && i < n; ++i) {
            int charIndex = 0;
            // The scan has no bound, so every character of statusText must occur in nameCharset.
            while (nameCharset[charIndex++] != nameChars[i]) {
            }
            nameBuffer[i] = (byte)(charIndex - 1);
        }
    }

    private static final void updateNameEntry() {
        updateActionState();
        if (actionState != -1) {
            setState(-1);
            if (actionState == 0) {
                String enteredName = "";
                for (int i = 0; i < 12; ++i) {
                    enteredName = new StringBuffer().append(enteredName).append(nameCharset[nameBuffer[i]]).toString();
                }
                String trimmedName = enteredName.trim();
                // An entry that trims to nothing keeps the previous name.
                if (trimmedName.length() > 0) {
                    statusText = trimmedName;
                }
            }
            return;
        }
        if ((keyState[4] & 0x2008) != 0) {
            selectedIndex = (selectedIndex + 1) % 12;
        } else if ((keyState[4] & 0x804) != 0) {
            if (selectedIndex == 0) {
                selectedIndex = 12;
            }
            --selectedIndex;
        } else if ((keyState[4] & 0x8203) != 0) {
            int n = nameBuffer[selectedIndex];
            if ((keyState[4] & 0x8002) != 0) {
                // Character indices wrap within 0..55 in both directions, as the cursor does
                // within 0..11.
                n = (n + 1) % 56;
            } else {
                if (n == 0) {
                    n = 56;
                }
                --n;
            }
            nameBuffer[selectedIndex] = (byte)n;
        }
        // A full background repaint is done only when a bit other than bit 0 is set. Bit 0 alone
        // redraws just the entry field.
        if ((dirtyFlags & 0xFFFFFFFE) != 0) {
            GameCanvas.drawGradientBackground(0, 6715272);
            GameCanvas.drawTextRow(116, lowerHeaderY);
        }
        if (dirtyFlags != 0) {
            graphics.setColor(7829367);
            graphics.fillRect(0, 56, 220, 65);
            GameCanvas.drawHighlightBand(56, 121, (byte)3);
            graphics.setColor(10066329);
            GameCanvas.setFont(titleFont, titleFontMap);
            int n = 15;
            for (int i = 0; i < 12; ++i) {
                GameCanvas.drawText(String.valueOf(nameCharset[nameBuffer[i]]), n + 7, 93, 33);
                graphics.fillRect(n, 95, 14, 2);
                if (selectedIndex == i) {
                    graphics.drawRegion(scrollArrowImage, 0, 0, 9, 6, 1, n + 2, 70, 20);
                    graphics.drawImage(scrollArrowImage, n + 2, 99, 20);
                }
                n += 16;
            }
            GameCanvas.setFont(smallFont, smallFontMap);
        }
        GameCanvas.drawSoftKeys();
    }

    private static final void initOpponentSelect() {
        // Opens on the page that holds entry currentRound.
        pageIndex = currentRound / 8;
        currentMenu = menus[54];
        loadItems(baseY);
        if (entryNames == null) {
            GameCanvas.openResource("/o");
            GameCanvas.loadBlock(0, 23292);
            GameCanvas.closeStream();
            entryNames = new String[32];
            int n = 32;
            while (n-- > 0) {
                int entryOffset = teamInfo[n];
                try {
                    // An entry that fails to parse is skipped and its name stays null.
                    entryOffset += 149;
                    // entry is a length-prefixed UTF string
                    int utfLength = ((dataBlock[entryOffset] & 0xFF) << 8 | dataBlock[entryOffset + 1] & 0xFF) + 2;
                    entryNames[n] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(dataBlock, entryOffset, utfLength)));
                }
                catch (Throwable throwable) {
                }
            }
        }
        GameCanvas.releaseBuffers();
        pageLabels = new String[8];
        GameCanvas.setupList(8, 106);
        rightSoftKey = 3;
    }

    private static final void updateOpponentSelect() {
        updateActionState();
        if (GameCanvas.turnPage(4)) {
            GameCanvas.setupList(8, 106);
        } else {
            GameCanvas.handleInput(true);
            if (actionState == 0) {
                settingValues[2] = pageIndex;
                otherSlot = 1 - currentTeam;
                // Eight entries per page: page 2, row 5 selects entry 21.
                int n = (pageIndex << 3) + selectedIndex;
                slotIds[otherSlot] = n;
                GameCanvas.openResource("/o");
                GameCanvas.loadBlock(0, 23292);
                GameCanvas.closeStream();
                GameCanvas.loadSlotEntry(otherSlot, teamInfo[n]);
                GameCanvas.releaseBuffers();
                GameCanvas.buildSlotImage(otherSlot);
            }
        }
        if (dirtyFlags != 0) {
            GameCanvas.drawGradientBackground(0, 6715272);
            GameCanvas.drawTextRow(115, headerY);
            GameCanvas.drawButton(1, 0, 20, 200, 0, false);
            GameCanvas.drawText(texts[105 + pageIndex], 110, 26, 3);
            GameCanvas.drawSelector(selectedIndex, 52, 160, 23);
        }
        GameCanvas.drawItemList(pageLabels);
        GameCanvas.drawSoftKeys();
    }

    private static final void initChallengeSelect() {
        if (stateStack == 0L) {
            resetStateStack();
        }
        GameState.lineup = null;
        GameState.presetGoalData = null;
        GameState.cachedState = null;
        GameState.cachedData = null;
        challengeText = null;
        GameCanvas.clearSlotState();
        currentRound = unlockedChallenge;
        // Five entries per page, opening on the page that holds entry currentRound.
        pageIndex = currentRound / 5;
        currentMenu = menus[58];
        loadItems(baseY);
        if (entryNames == null) {
            entryNames = new String[20];
            int n = 20;
            while (n-- > 0) {
                GameCanvas.entryNames[n] = new StringBuffer().append(texts[276]).append(" ").append(n + 1).toString();
            }
        }
        pageLabels = new String[20];
        GameCanvas.setupList(5, 111);
        rightSoftKey = 3;
    }

    private static final void updateChallengeSelect() {
        updateActionState();
        if (GameCanvas.turnPage(4)) {
            GameCanvas.setupList(5, 111);
        } else {
            GameCanvas.handleInput(true);
            if (actionState == 0) {
                int n;
                challengeIndex = n = selectedIndex + pageIndex * 5;
                GameCanvas.openResource("/m");
                byte[] stageData = GameCanvas.readBytes(2382, 198);
                GameCanvas.releaseBuffers();
                int stagePos = 0;
                // skip the records of the preceding stages
                while (0 != n--) {
                    stagePos += 7;
                    stagePos += stageData[stagePos] << 1;
                    ++stagePos;
                }
                GameCanvas.openResource("/o");
                GameCanvas.loadBlock(0, 23292);
                GameCanvas.closeStream();
                // Fixed part of the selected record: two big-endian 16-bit entry offsets (slot 0,
                // slot 1), then challengeIntro, challengeEndMinute and challengeGoal.
                stagePos += 2;
                int slotEntry = (stageData[stagePos - 2] & 0xFF) << 8 | stageData[stagePos - 1] & 0xFF;
                GameCanvas.loadSlotEntry(0, slotEntry);
                slotIds[0] = slotData[0][1];
                GameCanvas.buildSlotImage(0);
                stagePos += 2;
                slotEntry = (stageData[stagePos - 2] & 0xFF) << 8 | stageData[stagePos - 1] & 0xFF;
                GameCanvas.loadSlotEntry(1, slotEntry);
                slotIds[1] = slotData[1][1];
                GameCanvas.buildSlotImage(1);
                GameCanvas.buildSquads();
                kitChoice[0] = 0;
                kitChoice[1] = 1;
                GameState.lineup = new Command[5];
                GameState.presetGoalData = new byte[10];
                GameState.presetGoalCounts[0] = 0;
                GameState.presetGoalCounts[1] = 0;
                GameState.presetGoalCounts[2] = 0;
                GameState.presetGoalCounts[3] = 0;
                GameState.presetGoalCounts[4] = 5;
                GameState.presetGoalCounts[5] = 5;
                challengeIntro = stageData[stagePos++];
                challengeEndMinute = stageData[stagePos++];
                challengeGoal = stageData[stagePos++];
                int assignmentCount = stageData[stagePos++];
                while (0 != assignmentCount--) {
                    byte playerIndex = stageData[stagePos++];
                    Command command = players[playerIndex];
                    // Player indices 0..15 belong to team 0 and 16..31 to team 1.
                    command.side = playerIndex / 16;
                    GameState.addPresetGoal(command.side, command, stageData[stagePos++]);
                }
                GameCanvas.releaseBuffers();
                GameCanvas.setFont(smallFont, smallFontMap);
                challengeText = "";
                StringBuffer stringBuffer = new StringBuffer();
                if (0 != challengeIntro) {
                    // '|' is the line separator for wrapped text, so any in the source strings are
                    // turned into spaces before wrapping to 202 px.
                    stringBuffer.append(texts[276 + challengeIntro].replace('|', ' '));
                    stringBuffer.append(' ');
                    if (GameState.presetGoalCounts[0] < GameState.presetGoalCounts[1]) {
                        stringBuffer.append(texts[290].replace('|', ' '));
                    } else {
                        stringBuffer.append(texts[291].replace('|', ' '));
                    }
                    // "||" leaves an empty line between the optional bonus paragraph and the main
                    // one.
                    challengeText = new StringBuffer().append(challengeText).append(GameCanvas.wrapText(stringBuffer, 202)).append("||").toString();
                    stringBuffer.delete(0, stringBuffer.length());
                }
                stringBuffer.append(texts[285 + challengeGoal].replace('|', ' '));
                stringBuffer.append(' ');
                // challengeEndMinute is halved to pick the string: challengeEndMinute 3 selects texts[283].
                stringBuffer.append(texts[282 + (challengeEndMinute >> 1)].replace('|', ' '));
                challengeText = new StringBuffer().append(challengeText).append(GameCanvas.wrapText(stringBuffer, 202)).toString();
            }
        }
        if (dirtyFlags != 0) {
            GameCanvas.drawGradientBackground(0, 6715272);
            GameCanvas.drawTextRow(276, headerY);
            GameCanvas.drawButton(1, 0, 20, 200, 0, false);
            GameCanvas.drawText(texts[105 + pageIndex], 110, 26, 3);
            GameCanvas.drawSelector(selectedIndex, 52, 160, 23);
        }
        GameCanvas.drawItemList(pageLabels);
        GameCanvas.drawSoftKeys();
    }

    private static final void initChallengeScreen() {
        if (actionState == -1) {
            stateStack = 0L;
            GameCanvas.reloadMenuResources(true);
            rightSoftKey = -1;
            if (challengeWon) {
                statusText = texts[281];
                // The next stage unlocks only after playing the latest unlocked one, and never
                // past 19, which matches the 20 stage entries.
                if (unlockedChallenge < 19 && challengeIndex == unlockedChallenge) {
                    ++unlockedChallenge;
                    GameCanvas.saveSettings();
                }
                Navigator.play(8);
            } else {
                statusText = texts[280];
                Navigator.play(9);
            }
        } else {
            rightSoftKey = 3;
        }
        GameCanvas.setFont(titleFont, titleFontMap);
        int labelWidth = GameCanvas.stringWidth(texts[276]);
        GameCanvas.setFont(smallFont, smallFontMap);
        // Centres the label (width n), 6 px of gap and the 20 px number box around x=110. For n=40
        // the label starts at 77 and animFrame is 120.
        int labelX = 110 - (labelWidth + 6 + 20 >> 1);
        animFrame = labelX + labelWidth + 3;
        textLayout = new int[7];
        GameCanvas.textLayout[0] = -1;
        GameCanvas.textLayout[1] = 9;
        GameCanvas.textLayout[4] = GameCanvas.textHeight(challengeText);
        GameCanvas.textLayout[5] = 107;
        GameCanvas.textLayout[6] = 53;
        // Text shorter than the 53 px panel is placed at y=133. Longer text starts at the top of
        // the panel, at y=107.
        if (GameCanvas.textLayout[4] < GameCanvas.textLayout[6]) {
            GameCanvas.textLayout[2] = 133;
            GameCanvas.textLayout[3] = 6;
        } else {
            GameCanvas.textLayout[2] = 107;
            GameCanvas.textLayout[3] = 20;
        }
        timerTicks = 45;
        leftSoftKey = 299;
    }

    private static final void updateChallengeScreen() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
            return;
        }
        if (actionState == 0) {
            // An empty stack (cleared in initChallengeScreen) has nowhere to return to. State 84 is pushed
            // as the return point and 57 is entered directly.
            if (stateStack == 0L) {
                pushState(84);
                nextState = 57;
                return;
            }
            setState(7);
            return;
        }
        scrollTextBox(0);
        if ((dirtyFlags & 0xFFFFFFFE) != 0) {
            GameCanvas.drawGradientBackground(0, 6715272);
            graphics.setColor(15658734);
            graphics.fillRect(animFrame + 3, headerY - 7, 20, 14);
            graphics.setColor(7829367);
            graphics.fillRect(animFrame + 4, headerY - 6, 18, 12);
            graphics.setColor(13421772);
            graphics.fillRect(animFrame + 5, headerY - 5, 16, 5);
            graphics.setColor(11184810);
            graphics.fillRect(animFrame + 5, headerY, 16, 5);
            GameCanvas.setFont(titleFont, titleFontMap);
            GameCanvas.drawText(texts[276], animFrame - 3, headerY, 10);
            GameCanvas.drawText(String.valueOf(challengeIndex + 1), animFrame + 13, headerY, 3);
            GameCanvas.setFont(smallFont, smallFontMap);
            GameCanvas.drawStatus();
            GameCanvas.drawShootoutScore();
            // stateStack == 0 marks a finished stage, which shows the result text instead of the two
            // wheels.
            if (0L == stateStack) {
                GameCanvas.setFont(titleFont, titleFontMap);
                GameCanvas.drawText(statusText, 110, 61, 3);
                GameCanvas.setFont(smallFont, smallFontMap);
            } else {
                graphics.setColor(7829367);
                graphics.fillRect(0, 33, 220, 53);
                GameCanvas.drawHighlightBand(33, 86, (byte)0);
                GameCanvas.drawFormation(0, 44, 59, 0, false);
                GameCanvas.drawFormation(1, 176, 59, 0, true);
            }
            GameCanvas.drawButton(1, 220, 90, 200, 6, true);
            GameCanvas.drawText(texts[103], 110, 96, 3);
            GameCanvas.drawPanel(2, 106, 216, 55);
            graphics.setColor(2236962);
            graphics.fillRect(2, 106, 216, 55);
        }
        GameCanvas.drawWrappedText(challengeText, '|', textLayout[1], textLayout[2], textLayout[3], 0);
        GameCanvas.drawSoftKeys();
    }

    private static final void initPauseMenu() {
        if (modeBit == 64 && previousState == 63) {
            cursorX = tickCount;
        }
        textBoxHeight = 0;
        if (modeBit == 16) {
            if (tutorialStage == -1) {
                currentMenu = menus[20];
            } else {
                currentMenu = menus[19];
            }
        } else if ((modeBit & 0x84) != 0) {
            currentMenu = menus[18];
        } else {
            if (modeBit == 32) {
                currentMenu = menus[21];
                GameCanvas.setItemLocked(87, GameState.phase > 2);
            } else if (modeBit == 64) {
                currentMenu = menus[22];
            } else {
                currentMenu = menus[17];
                // Item 87 stays open only when it is this team's turn, a unit is selected, that
                // unit has role 8, 3 or 7 in either role slot, and teamCounters[3 + currentTeam]
                // is not positive.
                GameCanvas.setItemLocked(87, GameState.activeTeam != currentTeam || GameState.selectedUnit == null
                        || GameState.selectedUnit.primaryRole != 8 && GameState.selectedUnit.secondaryRole != 8 && GameState.selectedUnit.primaryRole != 3 && GameState.selectedUnit.secondaryRole != 3 && GameState.selectedUnit.primaryRole != 7 && GameState.selectedUnit.secondaryRole != 7
                        || Command.teamCounters[3 + currentTeam] > 0);
            }
            if (GameState.replayLength > 0 && GameState.replayFrames != null) {
                GameCanvas.setItemLocked(64, false);
            } else {
                GameCanvas.setItemLocked(64, true);
            }
        }
        if ((modeBit & 0xE0) != 0) {
            GameCanvas.setItemLabel(63, 44);
        } else if (modeBit == 4) {
            GameCanvas.setItemLabel(63, 332);
        } else if (modeBit == 16) {
            GameCanvas.setItemLabel(63, 333);
        } else {
            GameCanvas.setItemLabel(63, 331);
        }
        GameCanvas.loadItems(-1);
        rightSoftKey = 3;
        frameLimit = 18;
        // Sets redraw bits other than bit 0 so the next frame repaints everything.
        dirtyFlags |= 0xD0;
        timerTicks = 0;
    }

    private static final void updatePauseMenu() {
        if (modeBit == 32) {
            if (timerTicks > 0) {
                --timerTicks;
            } else {
                rightSoftKey = 3;
            }
        }
        if (timerTicks == 0) {
            updateActionState();
            if (actionState == 0 && currentMenu[selectedIndex] == 91) {
                // Input is blocked while the 27-tick message is shown, and ticks only count down
                // when modeBit is 32.
                timerTicks = 27;
                actionState = -1;
                rightSoftKey = -1;
                leftSoftKey = -1;
                // Record layout: stage, step, time as 16-bit big-endian, regionIds entry,
                // slotData value as 16-bit big-endian, unit id and settingValues[2]. Each value keeps
                // only the bytes written. Match.selectedUnit must be non-null here.
                byte[] saveData = new byte[9];
                saveData[0] = (byte)GameState.progressRound;
                saveData[1] = (byte)GameState.progressPosition;
                saveData[2] = (byte)(GameState.progressScore >> 8);
                saveData[3] = (byte)GameState.progressScore;
                saveData[4] = (byte)regionIds[currentTeam];
                saveData[5] = (byte)(slotData[currentTeam][0] >> 8);
                saveData[6] = (byte)slotData[currentTeam][0];
                saveData[7] = (byte)GameState.selectedUnit.code;
                saveData[8] = (byte)settingValues[2];
                GameCanvas.saveRecord("fkcp", saveData, 9);
                saveFlags = (byte)(saveFlags | 0x10);
                GameCanvas.saveSettings();
            } else {
                GameCanvas.handleInput(true);
            }
        }
        if ((dirtyFlags & 0xFFFFFFFE) != 0) {
            GameState.render();
            GameCanvas.drawHeaderRow(307);
            GameCanvas.drawListBand();
        }
        GameCanvas.drawItemList(null);
        if (timerTicks > 0) {
            graphics.setColor(7829367);
            graphics.fillRect(0, 73, 220, 30);
            GameCanvas.drawHighlightBand(73, 103, (byte)0);
            GameCanvas.drawWrappedText(texts[98], '|', 110, 88, 3, -1);
        }
        GameCanvas.drawSoftKeys();
    }

    private static final void initMatch() {
        stateStack = 0L;
        frameLimit = 18;
        GameState.pauseRequested = false;
        GameState.autoMode = settingValues[10] == 0;
        dirtyFlags |= 0xD0;
        if ((modeBit & 0x94) == 0) {
            if (GameState.resultCode == 0 || GameState.resultCode == 16) {
                Navigator.play(5, true);
                return;
            }
            if (GameState.resultType == 3 && 0 != (GameState.resultFlags & 0xC)) {
                Navigator.play(5, false);
            }
        }
    }

    private static final void updateMatch() {
        // An interruption takes precedence over a normal end.
        if (GameState.showReplay) {
            setState(64);
        } else if (GameState.pauseRequested) {
            setState(62);
        }
        GameState.update();
        GameState.render();
    }

    private static final void initReplay() {
        frameLimit = 18;
        dirtyFlags |= 0xD0;
    }

    private static final void updateReplay() {
        if (GameState.showReplay) {
            GameState.render();
        } else {
            setState(-1);
        }
    }

    private static final void loadSmallFont() {
        GameCanvas.openResource("/0");
        GameCanvas.loadGlyphMap(smallFontMap, 647, 127);
        smallFont = new Animation(1, GameState.readBytes(774, 508), null);
        smallFont.setFrames(0, GameState.readImage(1282, 1057));
        smallFont.frameData[0] = GameState.readBytes(2339, 456);
        smallFont.select(0);
        GameCanvas.setFont(smallFont, smallFontMap);
        GameCanvas.releaseBuffers();
    }

    private static final void initDisclaimer() {
        // The font must be in place before the disclaimer is measured with stringWidth.
        loadSmallFont();
        statusText = null;
        GameCanvas.openResource("/disclaimer");
        if (resourceStream != null) {
            try {
                // The whole file is read in one read() sized by available() and decoded with the
                // platform default encoding.
                byte[] fileBytes = new byte[resourceStream.available()];
                resourceStream.read(fileBytes);
                statusText = new String(fileBytes);
            }
            catch (IOException iOException) {
            }
        }
        GameCanvas.releaseBuffers();
        // Without a readable disclaimer the screen moves straight to state 3.
        if (statusText == null) {
            setState(3);
            return;
        }
        // strip CR, turn LF into '|' and break lines wider than the screen
        int lastSpace = 0;
        int lineStart = 0;
        int textEnd = statusText.length();
        for (int i = 0; i < textEnd; ++i) {
            // Removing a CR shifts the following LF to index i, so CRLF collapses to a single '|'.
            if (statusText.indexOf('\r', i) == i) {
                statusText = new StringBuffer().append(statusText.substring(0, i)).append(statusText.substring(i + 1, textEnd)).toString();
                textEnd = statusText.length();
            }
            if (statusText.indexOf('\n', i) == i) {
                statusText = new StringBuffer().append(statusText.substring(0, i)).append('|').append(statusText.substring(i + 1, textEnd)).toString();
                textEnd = statusText.length();
                lineStart = i;
                continue;
            }
            // At each space or '|', the text from the line start up to the next space is measured.
            // If it exceeds 207 px, the previous break point is replaced by '|' and starts a new
            // line.
            if (statusText.charAt(i) != ' ' && statusText.charAt(i) != '|') continue;
            int nextSpace = statusText.indexOf(' ', lastSpace + 1);
            if (GameCanvas.stringWidth(statusText.substring(lineStart, nextSpace)) > 207) {
                lineStart = lastSpace;
                statusText = new StringBuffer().append(statusText.substring(0, lineStart)).append('|').append(statusText.substring(lineStart + 1, textEnd)).toString();
            }
            lastSpace = nextSpace;
            i = nextSpace;
        }
        // 54 ticks; drawDisclaimer leaves on the 55th call, about 3 s at frameLimit 18.
        timerTicks = 54;
    }

    private static final void drawDisclaimer() {
        if (statusText == null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 220, 176);
            return;
        }
        if (dirtyFlags != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 220, 176);
            GameCanvas.drawWrappedText(statusText, '|', 110, 88, 3, -1);
        }
        --timerTicks;
        if (timerTicks < 0) {
            setState(3);
        }
    }

    private static final void updateDemoNotice() {
        updateActionState();
        if (actionState == 0) {
            // setState(27) pushes a return entry and popState drops it at once. State 27 is
            // therefore entered without anything to come back to.
            setState(27);
            popState();
        } else if (actionState == 1) {
            setState(-1);
        }
        if (dirtyFlags != 0) {
            GameCanvas.drawGradientBackground(0, 6715272);
            GameCanvas.drawTextRow(140, headerY);
            GameCanvas.drawBanner(texts[102], 88 - (textBoxHeight >> 1));
        }
        GameCanvas.drawSoftKeys();
    }

    private static Image screenBuffer;

    /**
     * One frame: the keys held become this frame's presses and holds, pending state changes are
     * applied with their setups, and the current state's per-frame method draws off screen.
     */
    public final void paint(Graphics g) {
        if (screenBuffer == null) {
            screenBuffer = Image.createImage(220, 176);
        }
        graphics = screenBuffer.getGraphics();
        // Slot 9 still holds the keys of the last frame, so slot 3 gets the keys pressed since.
        keyState[3] = keysDown & ~keyState[9];
        keyState[0] = keysDown;
        latchKeys();
        if (keyState[4] != 0) {
            dirtyFlags |= 1;
        }
        while (nextState != -1) {
            previousState = currentState;
            currentState = nextState;
            nextState = -1;
            enterState(currentState);
            dirtyFlags = -1;
        }
        actionState = -1;
        updateState(currentState);
        dirtyFlags = 0;
        tickCount++;
        g.drawImage(screenBuffer, 0, 0, 20);
    }

    private static final void enterState(int state) {
        switch (state) {
            case 66:
                enterBoot();
                break;
            case 0:
                texts = loadStringArray((char) ('1' + settingValues[4]), 436);
                setLanguageItemAction(0);
                setItemTarget(79, 2);
                enterMenu(0, -1);
                selectedIndex = settingValues[4];
                break;
            case 2:
                texts = loadStringArray((char) ('1' + settingValues[4]), 436);
                setLanguageItemAction(2);
                enterMenu(1, -1);
                break;
            case 1:
                setupState = 1;
                saveSettings();
                enterMenu(2, -1);
                break;
            case 4:
                initDisclaimer();
                break;
            case 5:
                if (previousState == 51) {
                    resetGame(true);
                }
                resetVariables();
                saveSettings();
                setItemStatus(27, (byte) 8, 27);
                enterMenu(3 + (demoMode ? 1 : 0) + (upSellEnabled ? 2 : 0), -1);
                break;
            case 6:
                // Back from the own team: what it loaded goes, as from the main menu.
                if (modeBit == 4096) {
                    resetVariables();
                }
                setItemStatus(92, (byte) 0x20, 78);
                statusText = null;
                enterMenu(7, 3);
                break;
            case 7:
                loadingStep = 0;
                statusText = null;
                // Step 24 goes back, which lands on the match.
                pushState(63);
                break;
            case 9:
                setItemStatus(25, (byte) 2, 27);
                setItemStatus(24, (byte) 1, 27);
                setItemStatus(26, (byte) 4, 27);
                enterMenu(8, 3);
                break;
            case 13:
                initKickOffMenu();
                break;
            case 14:
                if (previousState == 61) {
                    texts = loadStringArray((char) ('1' + settingValues[4]), 436);
                    saveSettings();
                }
                if (modeBit == 0) {
                    enterMenu(15, 3);
                } else {
                    // In a match: the minigames 25; the training match 24, which keeps its
                    // setup's (12) opponents and replays; the other matches 23.
                    enterMenu((modeBit & 0xe0) != 0 ? 25 : modeBit == 4 ? 24 : 23, 3);
                }
                break;
            case 16:
                initHelpMenu();
                break;
            case 17:
            case 18:
            case 19:
                initHelpTopics();
                break;
            case 20:
            case 21:
                initHelpPage();
                break;
            case 22:
                textLayout = new int[14];
                layoutTextBox(0, controlHelpTexts[selectedIndex << 1], 34, 30, 0, false);
                layoutTextBox(1, controlHelpTexts[(selectedIndex << 1) + 1], 91, 30, 0, false);
                leftSoftKey = -1;
                rightSoftKey = 3;
                break;
            case 23:
                initAboutScreen();
                break;
            case 24:
            case 25:
                initPromptScreen();
                break;
            case 26:
            case 51:
                initQuitConfirm();
                break;
            case 27:
                openResource("/k");
                pitchImage = loadImage(0, 2750);
                releaseBuffers();
                enterMenu((modeBit & 0xf00) != 0 ? 10 : 9, 3);
                leftSoftKey = 299;
                break;
            case 28:
                setupStatusText();
                break;
            case 29:
                // A team picked for an earlier match is not the start of a new competition.
                slotIds[0] = slotIds[1] = -1;
                setCompetitionTitle();
                enterMenu(modeBit == 512 ? 38 : modeBit == 256 ? 34 : modeBit == 1024 ? 35 : 33, 3);
                if (modeBit == 2048) {
                    openResource("/k");
                    tournamentTypeImage = loadImage(15390, 1256);
                    releaseBuffers();
                }
                break;
            case 33:
                enterMenu(37, 3);
                break;
            case 34:
                enterMenu(modeBit == 256 ? 39 : 36, 3);
                break;
            case 30:
            case 57:
                timerTicks = 27;
                break;
            case 31:
                setCompetitionTitle();
                enterMenu(40, 3);
                break;
            case 32:
                sortScorers();
                openResource("/o");
                loadBlock(0, 23292);
                closeStream();
                openResource("/p");
                loadSecondBlock(0, 32766);
                closeStream();
                leftSoftKey = -1;
                rightSoftKey = 3;
                break;
            case 35:
                initNewCompetition();
                break;
            case 36:
                openResource("/k");
                trophyStrip = loadImage(13551, 1839);
                releaseBuffers();
                leftSoftKey = 299;
                rightSoftKey = 3;
                break;
            case 37:
                if (previousState == 55 && currentMenu[selectedIndex] == 75) {
                    newSeason();
                }
                initSelectionWindow();
                break;
            case 38:
                firstVisible = 0;
                for (int n = 0; n < teamCount; n++) {
                    if (teamOrder[n] == playerTeam) {
                        firstVisible = n & ~3;
                    }
                }
                leftSoftKey = 299;
                rightSoftKey = 3;
                break;
            case 39:
                // After the match the stack is emptied: OK then closes the round.
                if (previousState == 52) {
                    stateStack = 0L;
                }
                initFixtures();
                break;
            case 41:
                initGridScreen();
                break;
            case 42:
                if ((modeBit & 0xf00) != 0 && getTeamListIndex() >= 0) {
                    regionIds[currentTeam] = getTeamListIndex();
                }
                initSlotScreen();
                break;
            case 43:
                loadKitImages();
                break;
            case 44:
                initPreMatchMenu();
                break;
            case 45:
                resetSelection();
                break;
            case 46:
                initFormation();
                break;
            case 47:
                initTeamSetupMenu();
                break;
            case 48:
                initHalfTimeMenu();
                break;
            case 49:
                initMatchStats();
                break;
            case 50:
                resetListState();
                break;
            case 52:
                if (previousState == 49 && actionState == 0 && (modeBit & 0xf00) != 0) {
                    playRound();
                }
                initAfterMatchMenu();
                break;
            case 53:
                initCompetitionOutcome();
                break;
            case 54:
                initUnlockNotice();
                break;
            case 55:
                // The last round or the player's last match: the round closes here.
                if (previousState == 52) {
                    if ((modeBit & 0x500) != 0 || (formatFlags & 1) != 0) {
                        currentRound++;
                    } else {
                        advanceRound(true);
                    }
                    if (modeBit == 1024) {
                        rankTeams();
                    }
                    saveCompetition();
                    if (currentRound == roundLimit && (divisionChange || ((modeBit & 0x500) != 0 ? teamOrder[0] == playerTeam
                            && (modeBit == 256 || topDivision) : teamStats[playerTeam * 3] == currentRound - groupRounds))) {
                        setState(53);
                    }
                }
                initCompetitionEndMenu();
                break;
            case 58:
                initExtrasMenu();
                break;
            case 59:
                enterResetConfirm();
                break;
            case 60:
                resetSaveData();
                break;
            case 61:
                enterLanguageMenu();
                break;
            case 62:
                initPauseMenu();
                break;
            case 63:
                if (previousState == 7) {
                    releaseAll();
                }
                initMatch();
                break;
            case 64:
                initReplay();
                break;
            case 65:
                midlet.notifyDestroyed();
                break;
            case 67:
                enterMinigameMenu();
                break;
            case 68:
                enterMemberSelect();
                break;
            case 69:
                enterRoundResult();
                break;
            case 70:
                enterMatchEnd();
                break;
            case 71:
                recordHighScore();
                break;
            case 72:
                enterRecordsMenu();
                break;
            case 73:
            case 74:
                enterRecordTable();
                break;
            case 75:
                enterRestartConfirm();
                break;
            case 76:
                enterUnlockGallery();
                break;
            case 77:
                textBoxHeight = textHeight(texts[102]) + 10;
                leftSoftKey = 299;
                rightSoftKey = 3;
                break;
            case 78:
                enterTeamMenu();
                break;
            case 79:
                editedStats = null;
                enterMemberEdit();
                break;
            case 80:
                initUnitSetup();
                break;
            case 81:
                loadNameChars();
                break;
            case 82:
                initOpponentSelect();
                break;
            case 83:
                enterMenu(57, 3);
                break;
            case 84:
                initChallengeSelect();
                break;
            case 85:
                initChallengeScreen();
                break;
            default:
                break;
        }
    }

    private static final void updateState(int state) {
        switch (state) {
            case 66: drawFadeIn(); break;
            case 0: drawLanguageSetup(); break;
            case 2: drawControlSetup(); break;
            case 1: drawSoundSetup(); break;
            case 4: drawDisclaimer(); break;
            case 3: drawTitleScreen(); break;
            case 5: updateMainMenu(); break;
            case 6: drawPlayMenu(); break;
            case 7: executeLoadingStep(); break;
            case 9: drawCompetitionList(); break;
            case 13: drawKickOffMenu(); break;
            case 14: drawSettingsScreen(); break;
            case 16: drawHelpMenu(); break;
            case 17: case 18: case 19: drawHelpTopics(); break;
            case 20: case 21: paintHelpPage(); break;
            case 22: drawControlPage(); break;
            case 23: updateAboutScreen(); break;
            case 24: case 25: updateLinkScreen(); break;
            case 26: case 51: paintQuitConfirm(); break;
            case 27: drawMatchOptions(); break;
            case 28:
                drawInfoPanel();
                // The save is applied (or the summary dropped) only as the screen is left.
                if (actionState >= 0) {
                    restoreGameData();
                }
                break;
            case 29: drawCompetitionSetup(); break;
            case 30: drawSplashScreen(); break;
            case 31: case 55: updateCompetitionMenu(); break;
            case 32: drawTopScorers(); break;
            case 33: case 34: drawCompetitionSubmenu(); break;
            case 35: updateNewCompetition(); break;
            case 36: drawKnockoutBracket(); break;
            case 37: updateLeagueTable(); break;
            case 38: updateGroupTables(); break;
            case 39: updateFixtures(); break;
            case 41: paintGridScreen(); break;
            case 42: updateSlotScreen(); break;
            case 43: updateKitSelection(); break;
            case 44: updatePreMatchMenu(); break;
            case 45: handleSwapPlayers(); break;
            case 46: updateFormation(); break;
            case 47: updateTeamSetupMenu(); break;
            case 48: updateHalfTimeMenu(); break;
            case 49: drawStatsScreen(); break;
            case 50: drawDetailList(); break;
            case 52: updateAfterMatchMenu(); break;
            case 53: updateCompetitionOutcome(); break;
            case 54: updateUnlockNotice(); break;
            case 57: updateTimedScreen(); break;
            case 58: paintExtrasMenu(); break;
            case 59: paintResetConfirm(); break;
            case 60: paintResetDone(); break;
            case 61: paintLanguageMenu(); break;
            case 62: updatePauseMenu(); break;
            case 63: updateMatch(); break;
            case 64: updateReplay(); break;
            case 67: paintMinigameMenu(); break;
            case 68: paintMemberSelect(); break;
            case 69: paintRoundResult(); break;
            case 70: paintMatchEnd(); break;
            case 71: paintNewRecord(); break;
            case 72: paintRecordsMenu(); break;
            case 73: case 74: paintRecordTable(); break;
            case 75: paintRestartConfirm(); break;
            case 76: paintUnlockGallery(); break;
            case 77: updateDemoNotice(); break;
            case 78: paintTeamMenu(); break;
            case 79: paintMemberEdit(); break;
            case 80: updateUnitSetup(); break;
            case 81: updateNameEntry(); break;
            case 82: updateOpponentSelect(); break;
            case 83: drawTrainingMenu(); break;
            case 84: updateChallengeSelect(); break;
            case 85: updateChallengeScreen(); break;
            default: break;
        }
    }

    // Shows menu m of menus with the given right soft key label (-1 for none).
    private static final void enterMenu(int m, int rightKey) {
        currentMenu = menus[m];
        loadItems(baseY);
        rightSoftKey = rightKey;
    }

    // The boot: the saved settings, the logo pair, the small font and the menu resources.
    private static final void enterBoot() {
        byte[] prefs = loadRecord("cnf");
        int v = midlet.getAppProperty("MIDlet-Version").hashCode();
        // Settings saved by another version are not read back.
        if ((prefs[0] << 24 | (prefs[1] & 255) << 16 | (prefs[2] & 255) << 8 | prefs[3] & 255) == v) {
            setupState = prefs[4];
            settingValues[4] = prefs[5];
            settingValues[10] = prefs[6] & 1;
            settingValues[8] = prefs[6] >> 1 & 1;
            settingValues[2] = prefs[6] >> 2 & 3;
            settingValues[0] = prefs[6] >> 4 & 15;
            difficulty = prefs[7];
            unlockedChallenge = prefs[8];
            rewardFlags = prefs[9];
            settingValues[3] = 3 + (rewardFlags & 1);
            saveFlags = prefs[10];
            cupSaveSize = (prefs[11] & 255) << 8 | prefs[12] & 255;
            lgSaveSize = (prefs[13] & 255) << 8 | prefs[14] & 255;
            scSaveSize = (prefs[15] & 255) << 8 | prefs[16] & 255;
            uefaSaveSize = (prefs[17] & 255) << 8 | prefs[18] & 255;
            unlockMask = (short) ((prefs[19] & 255) << 8 | prefs[20] & 255);
            setItemLocked(86, (rewardFlags & 2) == 0);
            setItemLocked(90, (rewardFlags & 2) == 0);
        }
        openResource("/0");
        fadeImage = loadImage(0, 323);
        ballImage = loadImage(323, 324);
        releaseBuffers();
        loadSmallFont();
        resetGame(true);
        timerTicks = 0;
        deadline = System.currentTimeMillis() + 2000;
    }

    /**
     * -1 means go back: the top id is popped into nextState. Any other id becomes nextState after
     * currentState is pushed, so a later setState(-1) returns to it.
     */
    public static final void setState(int n) {
        if (n == -1) {
            nextState = GameCanvas.popState();
            return;
        }
        nextState = n;
        GameCanvas.pushState(currentState);
    }

    // state ids are packed 7 bits each into a long used as a stack
    private static final void pushState(int n) {
        stateStack = stateStack << 7 | n;
    }

    /**
     * Popping an empty stack returns 0 and leaves stateStack at 0.
     */
    private static final int popState() {
        int n = (int)(stateStack & 0x7FL);
        stateStack >>>= 7;
        return n;
    }

    /**
     * Rebuilds the stack from scratch. 5 sits at the bottom; if modeBit has any bit of 0x17EB
     * set, 6 goes on top and pops first.
     */
    private static final void resetStateStack() {
        stateStack = 0L;
        GameCanvas.pushState(5);
        if ((modeBit & 0x17EB) != 0) {
            GameCanvas.pushState(6);
        }
    }

    /**
     * Paces frames by yielding until 1000/frameLimit ms have passed since lastFrameTime, then
     * stores the exit time as the next reference. With frameLimit 18 the step is 55 ms (integer
     * division). frameLimit 0 throws ArithmeticException.
     */
    public final void run() {
        repaint();
        long l = lastFrameTime + 1000 / frameLimit;
        do {
            Thread.yield();
        } while ((lastFrameTime = System.currentTimeMillis()) < l);
    }

    private static final void updateLeagueTable() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else if (actionState == 0) {
            // the upper nine bits of a score entry hold its points
            if (playerRecords != null && (playerRecords[0] & ~0x7fffff) >>> 23 != 0 && currentRound < roundLimit) {
                setState(31);
            } else {
                setState(39);
            }
        } else if ((keyState[4] & 0x201) != 0 && firstVisible > 0) {
            // The window stays animFrame rows tall. It cannot move before row 0 or past teamCount.
            lastVisible = --firstVisible + animFrame;
        } else if ((keyState[4] & 0x8002) != 0 && lastVisible < teamCount) {
            lastVisible = ++firstVisible + animFrame;
        }
        // Any redraw bit other than bit 0 repaints the full background and frame. Bit 0 alone
        // leaves them in place.
        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(257, headerY);
            int panelY;
            int arrowTop;
            int arrowBottom;
            // Mode 1024 adds a header button showing player 1 or 2. This shifts the panel and
            // arrows down by 13 pixels: 28 instead of 15, 20 instead of 7, and 166 instead of 153.
            if (modeBit == 1024) {
                String label = new StringBuffer().append(texts[109]).append(' ').toString();
                String headerText;
                if (topDivision) {
                    headerText = new StringBuffer().append(label).append(String.valueOf(1)).toString();
                } else {
                    headerText = new StringBuffer().append(label).append(String.valueOf(2)).toString();
                }
                drawButton(1, 0, 15, 195, 0, false);
                drawText(headerText, 110, 21, 3);
                panelY = 28;
                arrowTop = 20;
                arrowBottom = 166;
            } else {
                panelY = 15;
                arrowTop = 7;
                arrowBottom = 153;
            }
            drawPanel(animFrame, panelY);
            drawScrollArrows(teamCount, 212, arrowTop, arrowBottom, 1);
        }
        drawSoftKeys();
    }

    private static final void updateGroupTables() {
        // Groups hold four teams each, so firstVisible moves in steps of 4 and always points at the
        // first team of a group.
        int groupCount = teamCount >> 2;
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else if (actionState == 0) {
            if (currentRound != groupRounds) {
                if (playerRecords != null && !competitionOver) {
                    setState(31);
                } else {
                    setState(39);
                }
            } else {
                if (!competitionOver) {
                    if ((formatFlags & 2) != 0) {
                        int slotCount = (teamCount >> 1) + extraTeams;
                        int seeded = teamCount >> 2;
                        int half;
                        // Both pick lists have half = pairCount entries, filled by the seeded
                        // groups and then half the extra teams. For example, teamCount 24 and
                        // extraTeams 4 give slotCount 16, seeded 6 and half 8 = 6 + 2.
                        int[] firstPicks = new int[half = slotCount >> 1];
                        int[] secondPicks = new int[half];
                        for (int n = 0; n < seeded; n++) {
                            firstPicks[n] = teamOrder[n << 2];
                            secondPicks[n] = teamOrder[(n << 2) + 1];
                        }
                        for (int n = 0; n < extraTeams >> 1; n++) {
                            firstPicks[seeded + n] = teamCount + (n << 1);
                            secondPicks[seeded + n] = teamCount + (n << 1) + 1;
                        }
                        int pairCount = slotCount >> 1;
                        String[] names = new String[slotCount];
                        int[] info = new int[slotCount * 3];
                        teamOrder = new byte[slotCount];
                        int player = playerTeam;
                        // pair up the teams at random, seeded by the player's team
                        BitReader.setSeed(playerTeam);
                        // The random loop stops two pairs short. If the last pair were drawn at
                        // random too, the only first and second left could share an index, and the
                        // retry loop below would then never end.
                        for (int pair = 0; pair < pairCount - 2; pair++) {
                            int slot = pair << 1;
                            int first;
                            int firstTeam;
                            do {
                                first = BitReader.nextInt(half);
                            } while ((firstTeam = firstPicks[first]) == -1);
                            firstPicks[first] = -1;
                            int second;
                            int secondTeam;
                            do {
                                second = BitReader.nextInt(half);
                            } while ((secondTeam = secondPicks[second]) == -1 || first == second);
                            secondPicks[second] = -1;
                            teamOrder[slot] = (byte) slot;
                            copyTeamEntry(firstTeam, slot, names, info, player);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            copyTeamEntry(secondTeam, slot + 1, names, info, player);
                        }
                        // the last two pairs are built from the teams still left
                        int[] lastFirst = {-1, -1};
                        int firstIndex = 0;
                        int[] lastSecond = {-1, -1};
                        int secondIndex = 0;
                        // This spreads the leftovers over the two remaining pairs. When a first
                        // and a second with the same index are both left, the second goes into the
                        // opposite pair. Any second already there moves across, so the two never
                        // meet.
                        for (int n = 0; n < pairCount; n++) {
                            if (firstPicks[n] != -1) {
                                lastFirst[firstIndex] = firstPicks[n];
                                firstPicks[n] = -1;
                                if (secondPicks[n] != -1) {
                                    if (lastSecond[1 - firstIndex] != -1) {
                                        lastSecond[firstIndex] = lastSecond[1 - firstIndex];
                                    } else {
                                        secondIndex = firstIndex;
                                    }
                                    lastSecond[1 - firstIndex] = secondPicks[n];
                                    secondPicks[n] = -1;
                                }
                                firstIndex++;
                            } else if (secondPicks[n] != -1) {
                                lastSecond[secondIndex++] = secondPicks[n];
                                secondPicks[n] = -1;
                            }
                        }
                        int last = 0;
                        // These are the last two pairs, filled from lastFirst and lastSecond in
                        // order.
                        for (int pair = pairCount - 2; pair < pairCount; pair++) {
                            int slot = pair << 1;
                            teamOrder[slot] = (byte) slot;
                            copyTeamEntry(lastFirst[last], slot, names, info, player);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            copyTeamEntry(lastSecond[last++], slot + 1, names, info, player);
                        }
                        setKnockoutTeams(slotCount, names, info);
                        headToHeadStats = null;
                        // Bits 1 and 8 are cleared and 0x10 and 0x20 are set. From now on,
                        // initFixtures reads each match pair straight from teamOrder.
                        formatFlags = (byte) (formatFlags & ~9 | 0x10 | 0x20);
                    } else {
                        settingValues[12] = 1;
                        int slotCount;
                        // Teams are taken eight at a time, which is two groups of four, so
                        // teamCount must be a multiple of eight. The first of one group goes into
                        // the first half along with teamOrder[n + 5]. teamOrder[n + 1] and
                        // teamOrder[n + 4] go into the second half. For example, with teamCount
                        // 16: order[0..3] = tO[0], tO[5], tO[8], tO[13] and order[4..7] = tO[1],
                        // tO[4], tO[9], tO[12].
                        int[] order = new int[slotCount = (teamCount >> 1) + extraTeams];
                        int pos = 0;
                        for (int n = 0; n < teamCount; n += 8) {
                            order[pos] = teamOrder[n];
                            order[pos + 1] = teamOrder[n + 5];
                            order[pos + (slotCount >> 1)] = teamOrder[n + 1];
                            order[pos + (slotCount >> 1) + 1] = teamOrder[n + 4];
                            pos += 2;
                        }
                        String[] names = new String[slotCount];
                        int[] info = new int[slotCount * 3];
                        int player = playerTeam;
                        for (int n = 0; n < slotCount; n++) {
                            copyTeamEntry(order[n], n, names, info, player);
                        }
                        setKnockoutTeams(slotCount, names, info);
                        teamOrder = null;
                        formatFlags &= ~9;
                    }
                    if ((formatFlags & 0x10) != 0) {
                        setState(30);
                    } else {
                        setState(36);
                    }
                    compactPlayerRecords(true);
                    resetStateStack();
                    return;
                }
                setState(39);
            }
        } else if ((keyState[4] & 0x804) != 0) {
            // Paging wraps around both ways. With teamCount 32 there are 8 groups, and going back
            // from 0 lands on 28, the start of the last group.
            if ((firstVisible -= 4) < 0) {
                firstVisible = groupCount - 1 << 2;
            }
        } else if ((keyState[4] & 0x2008) != 0 && (firstVisible += 4) > groupCount - 1 << 2) {
            firstVisible = 0;
        }
        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(93, headerY);
            drawButton(1, 0, 20, 195, 0, false);
            // The group letter is 'A' plus the group index. For example, firstVisible 8 shows 'C'.
            char groupLetter = (char) (65 + (firstVisible >> 2));
            drawText(new StringBuffer().append(texts[167]).append(' ').append(groupLetter).toString(), 110, 26, 3);
            drawSelector(0, 72, 140, 23);
            drawPanel(4, 33);
        }
        drawSoftKeys();
    }

    private static final void drawSplashScreen() {
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawPanel(0, 88, 6);
            drawText(texts[110], 110, 88, 3);
        }
        // The splash counts down one step per call and changes state only once timerTicks reaches
        // zero.
        if (timerTicks != 0) {
            timerTicks--;
            return;
        }
        if ((formatFlags & 0x10) != 0) {
            setState(31);
        } else {
            setState(36);
        }
        resetStateStack();
    }

    private static final void drawTopScorers() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        }
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(335, headerY);
            int y;
            drawDivider((y = tableTop) - 3);
            int length;
            if (playerRecords.length > 5) {
                length = 5;
            } else {
                length = playerRecords.length;
            }
            int entry;
            // At most five rows are shown. Listing stops at the first entry whose points are zero,
            // so entries after an empty one are never drawn.
            for (int row = 0; row < length && ((entry = playerRecords[row]) & ~0x7fffff) >>> 23 != 0; row++) {
                int teamOffset;
                // The entry's bits 4 to 19 are an offset into dataBlock, and its low four bits pick
                // a two-byte pointer at offset 116 or beyond. For example, a low nibble of 3 reads
                // the pointer at teamOffset + 122.
                int nameIndex = (teamOffset = (entry & 0xffff0) >> 4) + 116 + ((entry & 0xf) << 1);
                int textOffset = ((dataBlock[nameIndex] & 0xff) << 8 | dataBlock[nameIndex + 1] & 0xff) + 5;
                try {
                    // The text starts with a two-byte big-endian length. Adding 2 lets the stream
                    // hold both that length and the bytes readUTF then reads.
                    int textLength = ((dataBlock2[textOffset] & 0xff) << 8 | dataBlock2[textOffset + 1] & 0xff) + 2;
                    String name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(dataBlock2, textOffset, textLength)));
                    y = drawRow(y, row + 1, dataBlock[teamOffset] & 0xff, name, Integer.toString((entry & ~0x7fffff) >>> 23), 7829367,
                            13421772);
                } catch (Throwable t1) {
                }
            }
            drawDivider(y - 1);
        }
        drawSoftKeys();
    }

    private static final void initFixtures() {
        // The left softkey is offered only while the competition is neither finished nor at its
        // last round.
        if (!competitionOver && currentRound != roundLimit) {
            leftSoftKey = 299;
        } else {
            leftSoftKey = -1;
        }
        if (stateStack != 0L) {
            // Fixtures are built once and reused until updateFixtures sets them back to null at
            // the end of the round.
            if (fixtures == null) {
                if ((modeBit & 0xa00) != 0) {
                    int perGroup;
                    if ((formatFlags & 0x11) != 0) {
                        matchCount = teamCount >> 1;
                        perGroup = -1;
                    } else {
                        // Group size doubles as rounds run out. For example, teamCount 16,
                        // roundCount 4 and round 2 give groupSize 4 and matchCount 16 / 8 = 2.
                        // Each block of groupSize teams then supplies one team.
                        int groupSize = teamCount >> roundLimit - currentRound;
                        matchCount = (byte) (teamCount / (groupSize << 1));
                        perGroup = groupSize;
                    }
                    int step = perGroup;
                    // In the group stage each group of four gets four fixture bytes, which is two
                    // matches. The four seeds, in the range 0 to 3, are offset by group * 4, so
                    // group 2 uses teams 8 to 11.
                    if ((formatFlags & 1) != 0) {
                        int groups = teamCount >> 2;
                        fixtures = new byte[matchCount << 1];
                        byte[] seeds;
                        if ((formatFlags & 2) != 0) {
                            // fixtureSeeds holds four entries per round, starting at round * 4.
                            int base = currentRound << 2;
                            seeds = new byte[]{fixtureSeeds[base], fixtureSeeds[base + 1], fixtureSeeds[base + 2], fixtureSeeds[base + 3]};
                        } else {
                            seeds = buildSchedule(2);
                        }
                        for (int group = 0; groups != group; group++) {
                            int base = group << 2;
                            for (int n = 0; 4 != n; n++) {
                                fixtures[base + n] = (byte) (seeds[n] + base);
                            }
                        }
                    } else if ((formatFlags & 0x10) != 0) {
                        fixtures = new byte[matchCount << 1];
                        for (int match = 0; match < matchCount; match++) {
                            int slot = match << 1;
                            // Bit 8 swaps home and away within each pair.
                            if ((formatFlags & 8) != 0) {
                                fixtures[slot] = teamOrder[slot + 1];
                                fixtures[slot + 1] = teamOrder[slot];
                            } else {
                                fixtures[slot] = teamOrder[slot];
                                fixtures[slot + 1] = teamOrder[slot + 1];
                            }
                        }
                    } else {
                        int slots;
                        fixtures = new byte[slots = matchCount << 1];
                        int minRound = currentRound - groupRounds;
                        int start = 0;
                        int slot = 0;
                        // take the first team of each group still in the running
                        while (slots != slot) {
                            int offset = 0;
                            while (step != offset) {
                                int team;
                                if ((formatFlags & 0x20) != 0) {
                                    team = teamOrder[start + offset];
                                } else {
                                    team = start + offset;
                                }
                                // teamStats holds three shorts per team. A team whose first value
                                // is below round - groupRounds is passed over, and the next team
                                // in the block is tried.
                                if (teamStats[team * 3] < minRound) {
                                    offset++;
                                    continue;
                                }
                                // With bit 8 set, each odd slot swaps with the slot before it,
                                // reversing that pair.
                                if ((formatFlags & 8) != 0 && (slot & 1) != 0) {
                                    fixtures[slot] = fixtures[slot - 1];
                                    fixtures[slot - 1] = (byte) team;
                                } else {
                                    fixtures[slot] = (byte) team;
                                }
                                slot++;
                                break;
                            }
                            start += step;
                        }
                    }
                } else {
                    // Only mode 256 at competitionId 6 or above plays 10 matches. Every other case
                    // plays 8.
                    if (modeBit == 256) {
                        if (competitionId >= 6) {
                            matchCount = 10;
                        } else {
                            matchCount = 8;
                        }
                    } else {
                        matchCount = 8;
                    }
                    fixtures = buildSchedule(matchCount);
                }
                // playerMatch is the first match containing playerTeam. If there is none, it keeps
                // its earlier value.
                for (int match = 0; match < matchCount; match++) {
                    if (fixtures[match << 1] == playerTeam || fixtures[(match << 1) + 1] == playerTeam) {
                        playerMatch = match;
                        break;
                    }
                }
            }
            rightSoftKey = 3;
        } else {
            rightSoftKey = -1;
        }
        int visibleRows;
        int rowHeight;
        // Row pitch must match the extra 14-pixel lines updateFixtures adds after each 17-pixel
        // match row: 17 + 28 = 45 with two extra lines, 17 + 14 = 31 with one, and 17 with none.
        if (matchResults != null && matchResults[0] != -1) {
            if ((formatFlags & 2) != 0) {
                visibleRows = 3;
                rowHeight = 45;
            } else {
                visibleRows = 4;
                rowHeight = 31;
            }
        } else if (matchResults == null && (formatFlags & 0xe) == 14) {
            visibleRows = 4;
            rowHeight = 31;
        } else {
            visibleRows = 7;
            rowHeight = 17;
        }
        firstVisible = 0;
        int shown;
        if (matchCount > visibleRows) {
            shown = visibleRows;
            // For an even row count the centre moves up one: 4 rows give centre 1 and 7 rows give
            // centre 3. For example, with 10 matches, 7 rows and playerMatch 5, firstVisible
            // becomes 2, putting the player in the middle row.
            int centre = visibleRows >> 1;
            if ((shown & 1) == 0) {
                centre--;
            }
            // keep the player's match near the middle of the list
            if (playerMatch >= centre) {
                if (playerMatch < matchCount - 1 - centre) {
                    firstVisible = playerMatch - centre;
                } else {
                    firstVisible = matchCount - shown;
                }
            }
        } else {
            shown = matchCount;
        }
        lastVisible = firstVisible + shown;
        // The list is centred on y = 100, leaving out the last row's 4-pixel gap. For example, 7
        // rows of 17 give a height of 115, so listTop = 43 and animFrame = 158.
        animFrame = (listTop = 100 - (shown * rowHeight - 4 >> 1)) + shown * rowHeight - 4;
        String roundLabel = new StringBuffer().append(texts[99]).append(' ').append(String.valueOf(currentRound + 1)).toString();
        switch (modeBit) {
            case 512:
            case 2048:
                statusText = buildLabel(matchCount, groupRounds, roundLabel);
                break;
            case 1024:
                statusText = new StringBuffer().append(texts[109]).append(' ').toString();
                if (topDivision) {
                    statusText = new StringBuffer().append(statusText).append(String.valueOf(1)).toString();
                } else {
                    statusText = new StringBuffer().append(statusText).append(String.valueOf(2)).toString();
                }
                statusText = new StringBuffer().append(statusText).append(" - ").append(roundLabel).toString();
                break;
            default:
                statusText = roundLabel;
                break;
        }
        loadTeamNames();
    }

    private static final void updateFixtures() {
        // The window size is taken before scrolling, so scrolling moves the window but never
        // changes its height.
        int rows = lastVisible - firstVisible;
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else {
            if (actionState == 0) {
                // With stateStack clear, the round is over. Clearing fixtures and results makes
                // initFixtures build fresh ones next time.
                if (stateStack == 0L) {
                    if ((modeBit & 0x500) != 0) {
                        setState(37);
                        currentRound++;
                    } else if ((formatFlags & 1) != 0) {
                        setState(38);
                        currentRound++;
                    } else {
                        if ((formatFlags & 0x10) != 0) {
                            if ((formatFlags & 8) != 0) {
                                setState(30);
                            } else {
                                setState(31);
                            }
                        } else {
                            setState(36);
                        }
                        advanceRound(true);
                    }
                    fixtures = null;
                    matchResults = null;
                    saveCompetition();
                    resetStateStack();
                    return;
                }
                int base = playerMatch << 1;
                currentTeam = 0;
                // The player's side is 1 only when playerTeam is the second team of the pair.
                // slotIds is indexed by side.
                if (fixtures[base + 1] == playerTeam) {
                    currentTeam = 1;
                }
                otherSlot = 1 - currentTeam;
                slotIds[currentTeam] = fixtures[base + currentTeam];
                slotIds[otherSlot] = fixtures[base + otherSlot];
                // Both slot entries are loaded while the pack is open. The slot images are built
                // only after releaseBuffers.
                openResource("/o");
                loadBlock(0, 23292);
                closeStream();
                loadSlotEntry(currentTeam, teamInfo[playerTeam * 3]);
                loadSlotEntry(otherSlot, teamInfo[slotIds[otherSlot] * 3]);
                releaseBuffers();
                buildSlotImage(currentTeam);
                buildSlotImage(otherSlot);
                // The squads of this pairing are loaded again, with the stored cards, before the
                // match.
                players = null;
                setState(43);
                return;
            }
            if ((keyState[4] & 0x8203) != 0) {
                if ((keyState[4] & 0x201) != 0 && firstVisible > 0) {
                    firstVisible--;
                } else if ((keyState[4] & 0x8002) != 0 && lastVisible < matchCount) {
                    firstVisible++;
                }
                lastVisible = firstVisible + rows;
            }
        }
        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(270, headerY);
            drawButton(1, 0, listTop - 25, 195, 0, false);
            drawText(statusText, 110, listTop - 19, 3);
            drawScrollArrows(matchCount, 110, listTop - 8, animFrame + 2, 1);
            int y = listTop;
            for (int row = 0; row < rows; row++) {
                int match;
                // results holds eight bytes per match. Bytes 2 and 3 are the score. Byte 0 is the
                // team marked (Q), or -1 when there is none. Byte 1 picks the line shown under it.
                // Bytes 4 to 7 hold further scores.
                int resultBase = (match = row + firstVisible) << 3;
                byte home = fixtures[match << 1];
                byte away = fixtures[(match << 1) + 1];
                if (match == playerMatch) {
                    graphics.setColor(10083822);
                } else if (matchResults != null && matchResults[0] != -1 || (formatFlags & 0xe) == 14) {
                    graphics.setColor(7829367);
                } else {
                    graphics.setColor(13421772);
                }
                graphics.fillRect(0, y, 220, 13);
                drawTeamFlag(23, y + 1, teamInfo[home * 3 + 1], 0);
                drawText(entryNames[home], 44, y + 6, 6);
                drawTeamFlag(180, y + 1, teamInfo[away * 3 + 1], 0);
                drawText(entryNames[away], 176, y + 6, 10);
                if (matchResults != null) {
                    drawScoreLine(y, matchResults[resultBase + 2], matchResults[resultBase + 3]);
                    // Extra lines appear only when a qualifier is set and there is more than one
                    // match. With bit 2, a second score line comes first.
                    if (matchResults[resultBase] != -1 && matchCount != 1) {
                        graphics.setColor(13421772);
                        if ((formatFlags & 2) != 0) {
                            y += 14;
                            graphics.fillRect(0, y, 220, 13);
                            drawText(texts[1], 80, y + 6, 10);
                            drawScoreLine(y, matchResults[resultBase + 6], matchResults[resultBase + 7]);
                        }
                        y += 14;
                        graphics.fillRect(0, y, 220, 13);
                        String line = new StringBuffer().append(entryNames[matchResults[resultBase]]).append(" (Q)").toString();
                        if (matchResults[resultBase + 1] != 0) {
                            if (matchResults[resultBase + 1] == 16) {
                                drawText(line, 80, y + 6, 10);
                                drawText(texts[327], 140, y + 6, 6);
                                drawScoreLine(y, matchResults[resultBase + 4], matchResults[resultBase + 5]);
                            } else {
                                drawText("-", 110, y + 6, 3);
                                drawText(line, 95, y + 6, 10);
                                drawText(texts[2], 125, y + 6, 6);
                            }
                        } else {
                            drawText(line, 110, y + 6, 3);
                        }
                    }
                } else {
                    drawText("-", 110, y + 6, 3);
                    // When all of bits 2, 4 and 8 are set and there are no results yet, a line is
                    // added with values from teamStats: the home team's third field and the away
                    // team's second.
                    if ((formatFlags & 0xe) == 14) {
                        y += 14;
                        graphics.setColor(13421772);
                        graphics.fillRect(0, y, 220, 13);
                        drawText(texts[1], 80, y + 6, 10);
                        drawScoreLine(y, teamStats[home * 3 + 2], teamStats[away * 3 + 1]);
                    }
                }
                y += 17;
            }
        }
        drawSoftKeys();
    }

    private static final void drawTrainingMenu() {
        updateActionState();
        handleInput(true);
        drawGradientBackground(0, 6715272);
        drawTextRow(372, headerY);
        drawItemList(null);
        drawSoftKeys();
    }

    private static final void initKickOffMenu() {
        if ((modeBit & 4) != 0) {
            currentMenu = menus[12];
        } else if ((modeBit & 0x10) != 0) {
            currentMenu = menus[13];
        } else {
            if (stateStack == 0L) {
                resetStateStack();
                pushState(67);
                pushState(41);
                pushState(42);
                if (modeBit == 32) {
                    pushState(68);
                } else {
                    pushState(41);
                    pushState(42);
                    pushState(43);
                }
                buildSquads();
            }
            currentMenu = menus[14];
        }
        loadItems(baseY);
        leftSoftKey = 299;
        rightSoftKey = 3;
    }

    private static final void drawKickOffMenu() {
        updateActionState();
        if (actionState == 0) {
            // The Game clock fields are reset only in mode 32, before moving to state 7.
            if (modeBit == 32) {
                GameState.elapsed = 0;
                GameState.period = 1;
                GameState.ticks = 0;
            }
            setState(7);
        } else {
            handleInput(false);
        }
        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(158, headerY);
        }
        drawItemList(null);
        drawSoftKeys();
    }

    private static final void drawSettingsScreen() {
        updateActionState();
        handleInput(true);
        if ((dirtyFlags & ~1) != 0) {
            // Mode 0 draws on the gradient. Other modes draw over the game scene instead.
            if (modeBit == 0) {
                drawGradientBackground(0, 6715272);
                drawTextRow(306, headerY);
                drawDemoLabel();
            } else {
                GameState.drawScene();
                drawHeaderRow(306);
                drawListBand();
            }
        }
        drawItemList(null);
        drawSoftKeys();
    }

    private static final void initHelpTopics() {
        if (currentState == 19) {
            currentMenu = menus[48];
            // animFrame here holds the text id that drawHelpTopics shows as its title row.
            animFrame = 83;
        } else if (currentState == 17) {
            currentMenu = menus[47];
            animFrame = 143;
        } else {
            currentMenu = menus[49];
            animFrame = 236;
        }
        loadItems(baseY);
        rightSoftKey = 3;
    }

    private static final void drawHelpTopics() {
        updateActionState();
        handleInput(true);
        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            // animFrame is the title id set in initHelpTopics, not a list bound.
            drawTextRow(animFrame, headerY);
            drawDemoLabel();
        }
        drawItemList(null);
        drawSoftKeys();
    }

    private static final void drawControlPage() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else if ((keyState[4] & 0x280c) != 0) {
            if ((keyState[4] & 0x2008) != 0) {
                // The option index wraps around in both directions. Each option has two entries in
                // controlHelpTexts, at index * 2 and index * 2 + 1.
                selectedIndex = (selectedIndex + 1) % itemCount;
            } else if (--selectedIndex < 0) {
                selectedIndex = itemCount - 1;
            }
            int pair = selectedIndex << 1;
            layoutTextBox(0, controlHelpTexts[pair], 34, 30, 0, false);
            layoutTextBox(1, controlHelpTexts[pair + 1], 91, 30, 0, false);
        } else {
            scrollTextBox(0);
            scrollTextBox(1);
        }
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawButton(1, 0, 6, 200, 0, false);
            drawText(texts[191 + selectedIndex], 110, 12, 3);
            drawSelector(selectedIndex, 38, 174, 9);
            drawButton(0, 0, 19, 175, 0, false);
            drawText(texts[85], 12, 25, 6);
            drawHighlightBand(34, 64, (byte) 1);
            drawButton(0, 0, 76, 175, 0, false);
            drawText(texts[84], 12, 82, 6);
            drawHighlightBand(91, 121, (byte) 1);
        }
        graphics.setColor(7829367);
        graphics.fillRect(0, 34, 220, 30);
        drawTextBox(0);
        graphics.setColor(7829367);
        graphics.fillRect(0, 91, 220, 30);
        drawTextBox(1);
        drawSoftKeys();
    }

    private static final void initHelpMenu() {
        // The help texts and pictures a match dropped are loaded again when arriving from state 62.
        if (previousState == 62) {
            loadResources();
        }
        // Menu 45 is used only when both record arrays exist.
        if (descTable != null && descriptions != null) {
            currentMenu = menus[45];
        } else {
            currentMenu = menus[46];
        }
        loadItems(baseY);
        rightSoftKey = 3;
    }

    private static final void drawHelpMenu() {
        updateActionState();
        handleInput(true);
        if ((dirtyFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(169, headerY);
            drawDemoLabel();
        }
        drawItemList(null);
        drawSoftKeys();
    }
}
