import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] lineOffsets;
    private static byte[] packedData;
    private static int visibleRows;
    private static int baseY;
    private static int cursorRow;
    private static final int[][] bonusTable;
    private static int frameTick;
    private static int labelY;
    private static final int[] cellWidths;
    public static final int[] colorPalette;
    private static int frameCounter3;
    private static int lastIndex;
    private static int panelY;
    private static int listPosition;
    private static final int[] attackBonuses;
    private static final String[] authorNicks;
    private static final int[] authorIds;
    private static final String[] labels;
    private static int[] animFrames;
    private static final int[] listEntriesA;
    private static final int[] itemSlots;
    private static final int[] colorTable;
    private static final int ITEM_COUNT;
    private static int menuIndex;
    private static short[] shortTable;
    private static int[] indexBuffer;
    public static final int[] charCodes;
    private static short[][] imageTable;
    private static final int[] hiddenIds;
    private static int inputState;
    public static final int[] keyState;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String currentText;
    private static byte demoType;
    private static boolean hasSecondUrl;
    private static String secondUrl;
    private static Image bannerImage;
    private static Image fadeImage;
    private static Image ballImage;
    private static Image backgroundImage;
    private static Image iconSheet;
    private static Image bannerImage2;
    private static Image buttonImage;
    private static Image arrowImage;
    private static Image cursorImage;
    private static Image dimRightImage;
    private static Image brightLeftImage;
    private static Image brightRightImage;
    private static Image backgroundImage2;
    private static Image[] frameImages;
    private static Image cursorImage2;
    private static Image cardFace;
    private static Image pitchImage;
    private static Image buttonImage2;
    private static Image bannerImage3;
    private static Image arrowImage2;
    private static Image fontImage;
    public static Image iconImage;
    public static Image[] animationImages;
    private static Image highlightImage;
    private static Image helpImage;
    private static Image titleImage;
    private static Image ballImage2;
    private static Image footerImage;
    private static Image gaugeImage;
    private static InputStream resourceStream;
    private static int fadeStep;
    public static byte[] dataBlock;
    public static byte[] dataBlock2;
    public static int[] crcTable;
    private static RecordStore recordStore;
    private static int fadeTarget;
    private static byte phase;
    private static short unlockMask;
    private static int[][] colorGrid;
    private static byte flagBits;
    public static byte difficulty;
    private static int countA;
    private static int countB;
    private static int countC;
    private static int countD;
    private static String messageText;
    private static int[] offsets;
    public static int cursorMode;
    private static final int[] controlMap;
    private static final int[] colorMap;
    private static final int[] keyCodes;
    public static int gameMode;
    private static byte lastCommand;
    public static int pendingBonus;
    private static int frameCounter;
    private static int choiceIndex;
    private static String currentTitle2;
    private static boolean actionReady;
    private static int[] detailValues;
    public static String[] texts;
    private static String[] descriptions;
    private static String[] descTable;
    private static Animation fontRenderer;
    public static Animation activeScreen;
    public static Animation bodyText;
    private static byte[] charIndexMap;
    public static final byte[] footerData;
    public static final byte[] bodyBytes;
    public static int fontHeight;
    private static int cursorX;
    private static int chosenIndex;
    public static int cameraY;
    private static int cardCount;
    private static int codeBits;
    private static int extraBits;
    private static int[] cardStats;
    private static int recordCount;
    private static int pendingTicks;
    private static int groupSize;
    private static short[] cardValues;
    private static byte[] cardOrder;
    public static byte[] outputBuffer;
    private static byte[] choiceData;
    private static int outputPos;
    private static byte flagBits2;
    private static boolean paused;
    private static int literalBits;
    private static byte[] edgeDeltas;
    private static int[] angleTable;
    private static boolean extendedMode;
    private static boolean hasCustom;
    private static int[] cellEntries;
    public static int animFrame2;
    private static int ballX;
    public static String currentTitle;
    public static int score;
    private static int ballY;
    private static int backgroundColor;
    private static int itemCount;
    private static boolean ballLoose;
    private static short[] activeScript;
    private static byte[] dirBuf;
    private static String[] commentaryLines;
    private static int listTop;
    private static int selectedIndex;
    private static int dribbleTimer;
    private static boolean goalScored;
    private static long seed;
    private static int animCounter;
    public static int screenHeight;
    private static int nextState;
    private static int animFrame;
    private static String statusText;
    public static short keyInput;
    public static short nextFlags;
    private static int loadingStep;
    private static int pageIndex;
    private static String[] entryNames;
    private static int[] entryData;
    private static int activePlayer;
    public static int currentTeam;
    private static int baseIndex;
    public static int otherSlot;
    private static int[] slotIds;
    private static int[] rightPlayers;
    public static int[][] slotData;
    private static String[] labelOptions;
    private static int pageTotal;
    private static int exitCode;
    private static int backdropId;
    private static int activeSlots;
    private static int gridCols;
    private static int[] cursorDigits;
    private static int bounceOffset;
    private static int firstVisible;
    private static int lastVisible;
    private static int highlightColor;
    private static int currentUnit;
    public static int awayScore;
    public static byte[] codeTable;
    public static byte[] paletteBytes;
    public static byte[] formationBytes;
    private static int[][] cachedFrames;
    private static int actionState;
    private static int headerY;
    private static int buttonY;
    private static int timerTicks;
    private static long deadline;
    private static int actionCode;
    private static int dragY;
    public static int hintId;
    public static int sortMode;
    public static int nextScreen;
    public static int hintIndex;
    public static Command[] players;
    private static int[] bonusTable2;
    private static int ballSpeed;
    private static int ballAngle;
    private static int ballZ;
    private static int ballTimer;
    private static short spinX;
    private static short bonusGold;
    private static short spinZ;
    private static int[] frameIndices;
    private static String[] frameNames;
    private static char[] charBuf;
    private static byte[] nameBuffer;
    private static byte[] textBytes2;
    public static int frameCounter2;
    private static int frameLimit;
    private static long lastFrameTime;
    public static int dirtyFlags;

    static {
        String[] sectionNames = {"Update", "Display", "U. Coach", "U. Steering", "U. Players", "D. Engine", "D. Elements",
                "D. Fx", "D. Interface"};
        lineOffsets = new byte[]{0, 9, 15};
        packedData = new byte[]{1, 2, 3, 0, 0, 1, 2, 3, 2, 0, 1, 3, 0, 2, 3, 1, 2, 1, 0, 3, 1, 0, 3, 2};
        visibleRows = 8;
        // baseY = 88 − (8·12 / 2) = 40, and cursorRow = 43.
        cursorRow = (baseY = 88 - (visibleRows * 12 >> 1)) + 3;
        bonusTable = new int[][]{{49, 0, -18, 0, -1, 0, -15, 0, -1}, {54, 18, -4, 7, -5, 15, -3, 5, -1},
                {50, 10, 17, 12, 1, 8, 14, 6, 8}, {52, -10, 17, -12, 1, -8, 14, -6, 8},
                {53, -18, -4, -7, -5, -15, -3, -5, -1}};
        // frameTick = 40 − 7 − 12 = 21, and labelY = 27.
        labelY = (frameTick = baseY - 7 - 12) + 6;
        cellWidths = new int[]{156, 0, 16};
        frameCounter3 = (colorPalette = new int[]{13421772, 15658734, 7829367, 11184810}).length;
        // frameCounter3 is the palette size, 4, so lastIndex = 6 and panelY = 109.
        lastIndex = 1 + frameCounter3 + 1;
        panelY = 93 + lastIndex + 10;
        listPosition = baseY;
        attackBonuses = new int[]{220, 398, 572, 830, 1170};
        authorNicks = new String[]{"Kato", "Lumo", "Brisk", "Tavi", "Orrin"};
        authorIds = new int[]{21499, 15420, 13602, 10513, 8250};
        labels = new String[]{"Pell", "Quin", "Rasmo", "Selby", "Tork"};
        animFrames = new int[]{178, 178, 186, 186, 184, 183, 173, 173, 175, 174, 179, 179, 170, 170, 189, 171, 171, 302, 185,
                302, 170, 170, 188, 171, 187, 302, 177, 302, 190, 190, 176, 172, 172, 172, 182, 181};
        listEntriesA = new int[]{226, 1, 227, 3, 230, 3};
        itemSlots = new int[]{209, 1, 210, 1, 211, 1, 212, 1, 213, 1, 214, 1, 215, 1, 216, 1, 217, 2, 219, 1, 220, 2, 222, 2,
                224, 1};
        // colorTable holds 54 values read as pairs, so ITEM_COUNT is 27.
        ITEM_COUNT = (colorTable = new int[]{-1, 0, 430, 0, 22, 0, 23, 0, 25, 1, 0, 1, 1, 1, 2, 2, 3, 2, 4, 3, 5, 3, 6, 4, 7, 4, 8, 4, 9,
                4, 10, 4, 11, 5, 12, 5, 13, 5, 14, 5, 15, 6, 16, 6, 17, 6, 18, 6, 19, 7, 20, 7, 21, 7}).length >> 1;
        menuIndex = baseY;
        shortTable = new short[]{160, -1, 384, 344, -1, 96, 144, -1, 120, 145, -1, 2488, 57, -1, 144, 150, -1, 4760, 306, -1,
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
        indexBuffer = new int[]{2, 24, 25, 26, 27, 5, 109, 13, 17, 18, 49, 50, 88, 56, 110, 92, 86, 90, 89};
        charCodes = new int[]{1, 3, 0, 3, 0, 6, 0, 2, 0, 2, 0, 2, 1, 2, 0, 5, 0, 2, 1, 2, 1, 12, 0, 16, 0, 16, 0, 16, 0, 16,
                0, 16, 0, 16};
        // Rows starting with -1 carry a value taken from another table in their second entry. For
        // example, charCodes[5] is 6 here, and the itemSlots pairs give 13. Changing those tables
        // changes these rows.
        imageTable = new short[][]{{-1, (short) charCodes[5], 79}, {80, 81}, {83, 82}, {1, 27, 108, 55, 6, 7, 10},
                {0, 1, 27, 108, 55, 6, 7, 10}, {1, 27, 8, 108, 55, 6, 7, 10}, {0, 1, 27, 8, 108, 55, 6, 7, 10},
                {2, 3, 4, 110, 92, 85}, {25, 24, 26}, {13, 14, 15, 17, 18}, {13, 14, 15, 19}, {20, 21, 22, 23},
                {14, 15, 51, 52}, {15}, {14, 15}, {13, 14, 84, 53, 15, 54, 56}, {11, 12},
                {63, 64, 65, 87, 6, 7, 67, 10}, {63, 6, 67, 10}, {63, 66, 6, 67, 10}, {63, 6, 67, 10},
                {63, 64, 91, 87, 6, 7, 68, 67, 10}, {63, 64, 65, 6, 7, 68, 67, 10}, {84, 53, 15}, {51, 52, 84, 53, 15},
                {84, 15}, {21, 22}, {63, 65, 69, 70, 67, 10}, {0, 63, 65, 69, 70, 67, 10}, {71, 69, 70, 23},
                {72, 74, 69, 70, 23}, {72, 74, 23}, {28, 29}, {37, 38}, {30, 38}, {30, 36}, {41, 42}, {39, 40},
                {43, 44, 45, 46}, {31, 32, 33, 34, 35}, {47, 48}, {76, 48, 23}, {75, 76, 48, 23}, {49, 50, 86},
                {73, 74, 89, 23}, {57, 58, 59, 9}, {57, 58, 59}, {-1, (short) (itemSlots.length >> 1), 60}, {-1, 18, 61},
                {-1, (short) (listEntriesA.length >> 1), 62}, {88, 89, 90}, {-1, 4, 93}, {94, 95},
                {96, 97, 98, 99, 100, 101, 103, 102, 104}, {-1, 8, 105}, {72, 107, 69, 70, 23}, {107, 69, 70, 23},
                {5, 109}, {-1, 5, 105}};
        hiddenIds = new int[]{95, 94, 89, 90, 91, 92, 427, 428, 255, 250, 251, 252, 253, 254, 360, 358};
        keyState = new int[10];
        animationImages = new Image[2];
        colorGrid = new int[][]{{10376, 926}, {11302, 1088}, {12390, 1161}, {12390, 1161}, {12390, 1161}, {12390, 1161},
                {8253, 851}, {9104, 1272}, {4463, 1270}, {3023, 1440}, {6785, 1468}, {5733, 1052}, {5733, 1052},
                {5733, 1052}, {16646, 1251}, {17897, 1535}};
        cursorMode = -1;
        controlMap = new int[]{0, 292, 1, 252, 2, 251, 3, 254, 4, 253, 5, 56};
        colorMap = new int[]{15654161, 3394781, 1162086, 16720435};
        keyCodes = new int[]{263, 264, 258, 262, 261, 259, 260};
        footerData = new byte[256];
        bodyBytes = new byte[256];
        animCounter = -1;
        screenHeight = -1;
        nextState = -1;
        slotIds = new int[2];
        rightPlayers = new int[2];
        slotData = new int[2][];
        labelOptions = new String[4];
        cursorDigits = new int[2];
        currentUnit = -1;
        cachedFrames = new int[2][];
    }

    private static void copyFlagSlots() {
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
        inputState |= keyToMask(key);
    }

    public final void keyReleased(int key) {
        inputState &= ~keyToMask(key);
    }

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        String demoModeProperty;
        // Demo mode needs both ms-demoMode and ms-demoUrl. Mode 2 keeps the URL, mode 1 drops it,
        // and any other value leaves demoMode false while currentText still holds the URL.
        if ((demoModeProperty = midlet.getAppProperty("ms-demoMode")) != null
                && (currentText = midlet.getAppProperty("ms-demoUrl")) != null) {
            try {
                int mode;
                if ((mode = Integer.parseInt(demoModeProperty)) == 2) {
                    demoMode = true;
                } else if (mode == 1) {
                    demoMode = true;
                    currentText = null;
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
            int length = indexBuffer.length;
            while (length-- > 0) {
                setItemLocked(indexBuffer[length], true);
            }
            switch (demoType) {
                case 0:
                    setItemLevel(3, 77);
                    break;
                case 1:
                    imageTable[29][0] = 0;
                    charCodes[0] = 0;
                    break;
                default:
                    break;
            }
        }
        // indexBuffer is released after use. A second construction with demoMode set would then
        // fail on the null array, so this runs once per class load.
        indexBuffer = null;
        String upSellProperty;
        // The same two-property rule as demo mode applies: mode 2 keeps secondUrl, and mode 1
        // drops it.
        if ((upSellProperty = midlet.getAppProperty("ms-upSell")) != null
                && (secondUrl = midlet.getAppProperty("ms-upSellUrl")) != null) {
            try {
                int upSellMode;
                if ((upSellMode = Integer.parseInt(upSellProperty)) == 2) {
                    hasSecondUrl = true;
                } else if (upSellMode == 1) {
                    hasSecondUrl = true;
                    secondUrl = null;
                }
            } catch (Throwable e) {
            }
        }
        inputState = 0;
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
        ((Canvas) this).setFullScreenMode(true);
    }

    // Skips forward to the given position in the open resource and reads count bytes.
    public static final byte[] readBytes(int position, int count) {
        try {
            // skip is relative, so fadeStep tracks the absolute stream position. Reads must come
            // in increasing position order. For example, from position 100, readBytes(250, 10)
            // skips 150, reads 10 bytes and leaves fadeStep at 260.
            fadeStep = (int) (fadeStep + resourceStream.skip(position - fadeStep));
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
        fadeStep += count;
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
        resourceStream = ((Object) Navigator.instance).getClass().getResourceAsStream(name);
        // A fresh stream starts at position 0.
        fadeStep = 0;
    }

    // Builds the player objects of one team, or of both teams when extended is set.
    private static final void loadSprites(boolean extended) {
        // Players of the current team sit at indexes baseIndex to baseIndex + 15. With extended
        // false only 16 players are built, so currentTeam must be 0 in that case.
        baseIndex = 16 * currentTeam;
        slotData[0][2] |= 4096;
        if (extended) {
            slotData[1][2] |= 4096;
        }
        openResource("/o");
        loadBlock(0, 23292);
        closeStream();
        int count = 16;
        if (extended) {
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
            command.number = index;
            command.baseOffset = baseOffset;
            int bits;
            // For the current team, frameIndices overrides the stored 24-bit value. pointer still
            // skips those 3 bytes so the fields after them stay aligned.
            if (keyInput == 4096 && index >= baseIndex && index < baseIndex + 16) {
                bits = frameIndices[index - baseIndex];
                pointer += 3;
            } else {
                // This is a 24-bit big-endian value holding six 4-bit ids.
                bits = (dataBlock[pointer++] & 0xff) << 16 | (dataBlock[pointer++] & 0xff) << 8 | dataBlock[pointer++] & 0xff;
            }
            int bit = 6;
            while (bit-- > 0) {
                // Nibble n goes to ids[n], so the lowest nibble lands in ids[0]. For example,
                // 0x123456 gives ids[0]=6, ids[1]=5 and so on up to ids[5]=1.
                command.ids[bit] = (byte) (bits >> (bit << 2) & 15);
            }
            // The high nibble becomes a single-bit mask and the low nibble the level. For example,
            // 0x3A gives mask 8 and level 10.
            command.mask = 1 << ((dataBlock[pointer] & 240) >> 4);
            command.level = dataBlock[pointer++] & 15;
            command.flag = dataBlock[pointer++];
            try {
                // The two-byte length prefix is added back because readUTF reads the prefix as
                // well. For example, prefix 0x0005 makes length 7.
                int length = ((dataBlock[pointer] & 255) << 8 | dataBlock[pointer + 1] & 255) + 2;
                // A custom name is used only when one exists for that slot; otherwise the stored
                // UTF string is read.
                if (keyInput == 4096 && index >= baseIndex && index < baseIndex + 16 && frameNames[index - baseIndex] != null) {
                    command.label = frameNames[index - baseIndex];
                } else {
                    // A malformed string is swallowed here and leaves label as it was.
                    command.label = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(dataBlock, pointer, length)));
                }
            } catch (Throwable e) {
            }
        }
        releaseBuffers();
    }

    // Applies stored player states and replaces flagged starters with fitting bench players.
    private static final void arrangeFormation() {
        Command.buffer = new byte[44];
        loadSprites(true);
        // When keyInput is 32, stored states and replacements are skipped entirely.
        if (keyInput != 32) {
            if (cellEntries != null) {
                int team = cardStats[chosenIndex * 3];
                int length = cellEntries.length;
                while (length-- > 0) {
                    int entry;
                    byte flags;
                    // Entry layout: bits 0 to 3 hold the code, bits 4 to 19 the team, and bits 20
                    // to 22 the flags. For example, 0x3000A5 is team 10, flags 3, code 5. Entries
                    // whose flags are zero are ignored.
                    if (((entry = cellEntries[length]) & 0xffff0) >> 4 == team && (flags = (byte) ((entry & 7340032) >> 20)) != 0) {
                        int code = entry & 15;
                        int slot = 16;
                        while (slot-- > 0) {
                            Command command = players[baseIndex + slot];
                            // Only the first player of the team with a matching code, counting
                            // down from slot 15, takes the flags.
                            if (code != command.code) {
                                continue;
                            }
                            command.state = flags;
                            // A player is marked selected only when flags has bit 4 set or both
                            // low bits set.
                            if ((flags & 4) != 4 && (flags & 3) != 3) {
                                break;
                            }
                            command.selected = true;
                            break;
                        }
                    }
                }
            }
            int shape = decodeTileSize(slotData[currentTeam][2]);
            int anchor = 0;
            // formationBytes holds 32 bytes per shape. For slot s ≥ 1, byte tableBase + 3s − 1
            // gives the bit to match. For example, shape 2 and slot 4 read byte 75.
            int tableBase = shape << 5;
            for (int slot = 0; slot < 11; slot++) {
                if (players[baseIndex + slot].selected) {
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
                        // Only bench slots 11 to 15 that are not themselves selected are
                        // considered. The first one that fits is swapped in, and setting stage to
                        // 3 ends the search for this slot.
                        for (int other = 11; other < 16; other++) {
                            Command candidate;
                            if ((candidate = players[baseIndex + other]).selected || (candidate.mask & mask) == 0) {
                                continue;
                            }
                            swapTiles(baseIndex + slot, baseIndex + other);
                            stage = 3;
                            break;
                        }
                    }
                }
            }
        }
    }

}
