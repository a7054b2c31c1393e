import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that handles all screens, input, gameplay logic and rendering.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] byteData;
    private static int visibleRows;
    private static final int[][] intTables;
    private static int auxCounter;
    private static final int[] intConstants;
    private static final String[] stringTable;
    private static final String[] nameTable;
    private static final int[] valueTable;
    private static short[] shortTable;
    private static int[] indexTable;
    public static final int[] charCodes;
    private static short[][] shortTables;
    private static final int[] offsetTable;
    public static final int[] keyState;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static Image bannerImage;
    private static Image backgroundImage2;
    private static Image[] frameImages;
    private static Image iconImage;
    private static Image panelImage;
    private static Image buttonImage2;
    private static Image bannerImage3;
    private static Image arrowImage2;
    private static Image fontImage;
    public static Image screenImage;
    public static Image[] animationImages;
    private static Image highlightImage;
    private static Image helpImage;
    private static Image titleImage;
    private static Image footerImage;
    private static Image gaugeImage;
    public static byte[] dataBlock;
    public static byte[] dataBlock2;
    public static int[] crcTable;
    private static RecordStore recordStore;
    private static int gameFlags;
    private static short unlockMask;
    private static int countA;
    private static int countB;
    private static int countC;
    private static int countD;
    private static int[] offsets;
    public static int cursorMode;
    private static final int[] keyCodes;
    private static String currentTitle2;
    public static String[] texts;
    private static String[] descriptions;
    private static String[] descTable;
    private static int chosenIndex;
    private static int cardCount;
    private static int roundLimit;
    private static int[] cardStats;
    private static short[] cardValues;
    private static byte[] cardOrder;
    private static byte extraBits;
    private static boolean extendedMode;
    private static boolean hasCustom;
    private static int itemCount;
    private static short[] activeScript;
    private static byte[] itemIndents;
    private static String[] commentaryLines;
    private static int selectedIndex;
    private static int dribbleTimer;
    public static int screenHeight;
    public static short keyInput;
    public static short nextFlags;
    private static int pageIndex;
    private static String[] entryNames;
    private static int[] entryData;
    private static int activePlayer;
    public static int currentTeam;
    public static int otherSlot;
    private static int[] slotIds;
    private static int[] rightPlayers;
    public static int[][] slotData;
    private static String[] labelOptions;
    private static int[] cursorDigits;
    private static int firstVisible;
    private static int lastVisible;
    public static byte[] codeTable;
    public static byte[] paletteBytes;
    public static byte[] formationBytes;
    private static int[][] cachedFrames;
    private static int actionState;
    private static int actionCode;
    public static int nextScreen;
    public static int hintIndex;
    public static Command[] players;
    private static int[] extraIds;
    private static String[] frameNames;
    private static int frameLimit;
    public static int dirtyFlags;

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
            buffer = new byte[countA];
        } else if (recordName.equals("sc")) {
            buffer = new byte[countC];
        } else if (recordName.equals("lg")) {
            buffer = new byte[countB];
        } else if (recordName.equals("uefa")) {
            buffer = new byte[countD];
        } else {
            buffer = new byte[262];
        }
        try {
            // Only record 1 is ever read. If getRecord or openRecordStore throws, the error is
            // swallowed and the buffer of the size chosen above is returned.
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, buffer, 0);
            } else {
                if (recordName.equals("fgc")) {
                    buffer = loadCompressedTable(true);
                    saveRecord("fgc",
                        buffer, 25);
                } else if (recordName.equals("fkc")) {
                    buffer = loadCompressedTable(false);
                    saveRecord("fkc",
                        buffer, 25);
                } else {
                    buffer = buildSaveHeader();
                    saveRecord("cnf",
                        buffer, 21);
                }
            }
            recordStore.closeRecordStore();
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
            labelOptions[slot << 1] = DataInputStream
                .readUTF(new DataInputStream(
                    new ByteArrayInputStream(
                        dataBlock, blockOffset,
                        strLen + 2)));
            blockOffset += strLen + 2;
            strLen = ((255&dataBlock[blockOffset]) << 8)
                | (255&dataBlock[blockOffset + 1]);
            labelOptions[(slot << 1) + 1] = DataInputStream
                .readUTF(new DataInputStream(
                    new ByteArrayInputStream(
                        dataBlock, blockOffset,strLen + 2)));
        } catch (Throwable ex) {
        }
    }

    private static final void loadLevelEntries(int cupIndex){
        int dataOffset;
        String[] levelNames;
        int[] levelData;
        int blockOffset = 0;
        openResource("/m");
        loadBlock(1188, 919);
        closeStream();
        // The byte at offsets[cupIndex] is the entry count, and it is also stored in activePlayer.
        // It is followed by one 2-byte offset per entry into dataBlock2. Each entry takes two name
        // slots and five data ints, the same layout copySlot reads.
        levelNames = new String[(activePlayer = 255&dataBlock[offsets[cupIndex]]) << 1];
        levelData = new int[activePlayer * 5];
        dataOffset = offsets[cupIndex] + 1;
        int valueIndex = 0;
        int nameIndex = 0;
        openResource("/o");
        loadSecondBlock(0, 23292);
        closeStream();
        // The index block in dataBlock is still read after loadSecondBlock, so that call must
        // leave dataBlock intact.
        for (int n = 0; n < activePlayer; n++) {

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
        offsets = new int[11];
        // The first 22 bytes hold 11 big-endian offsets, and the image fills the rest of the
        // 1188-byte block (22 + 1166). They must be parsed before releaseBuffers.
        for (int n = 0; n < 11; n++) {
            offsets[n] = (255&dataBlock[offset++]) << 8 | 255&dataBlock[offset++];
        }
        arrowImage2 = Image.createImage(dataBlock, 22, 1166);
        releaseBuffers();
        openResource("/n");
        fontImage = loadImage(0, 14945);
        releaseBuffers();
        openResource("/k");
        buttonImage2 = loadImage(2750, 184);
        if (demoMode) {
            bannerImage = loadImage(2934, 89);
        }
        helpImage = loadImage(15390, 1256);
        releaseBuffers();
    }

    /**
     * Loads menu images and optionally the extra menu images.
     */
    private static final void loadMenuImages(boolean reloadData) {
        if (reloadData) {
            loadGameData();
        }
        openResource("/l");
        backgroundImage2 = loadImage(0, 111);
        if (reloadData) {
            highlightImage = loadImage(111, 149);
            footerImage = loadImage(260, 180);
            bannerImage3 = loadImage(640, 171);
        }
        releaseBuffers();
    }

    private static final void initScreens(boolean force) {
        GameState.reset();
        loadMenuImages(force);
        if (force) {
            cachedFrames[0] = buildFrameTable(0);
            cachedFrames[1] = buildFrameTable(1);
        }
        // frameLimit is set to 18 whether or not the frame tables are rebuilt.
        frameLimit = 18;
    }

    /**
     * Picks two different entries at random when no slot is set and builds the slot images.
     */
    private static final void loadInitialState() {
        if (players == null) {
            cursorDigits[0] = 0;
            cursorDigits[1] = 1;
            // A value of -1 marks an empty slot. Two entries are chosen and slot 0 is rebuilt only
            // in that case; slot 1 is rebuilt on every call.
            if (slotIds[0] == -1) {
                openResource("/m");
                loadBlock(1188, 919);
                int listIndex;
                if (BitReader.nextBelow(2) == 0) {
                    listIndex = 0;
                } else {
                    listIndex = 6;
                }
                int listOffset = offsets[listIndex];
                int firstPick = BitReader.nextBelow(255&dataBlock[listOffset]);
                int firstEntry = readWordAt(listOffset, firstPick);
                int entryTotal = 255&dataBlock[listOffset];
                int secondPick;
                // The second pick is drawn again until it differs from the first. This requires
                // the chosen list to hold at least two entries, or the loop never ends.
                do {
                    secondPick = BitReader.nextBelow(entryTotal);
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
                    cursorDigits[1] = 0;
                }
                releaseBuffers();
                buildSlotImage(0);
                charCodes[14] = BitReader.nextBelow(charCodes[15]);
            }
            buildSlotImage(1);
            arrangeFormation();
        }
    }

    private static final void clearImages() {
        highlightImage = null;
        footerImage = null;
        bannerImage3 = null;
        cachedFrames[0] = null;
        cachedFrames[1] = null;
    }

    private static final void releaseAll() {
        formationBytes = null;
        paletteBytes = null;
        codeTable = null;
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
        cachedFrames[0] = null;
        cachedFrames[1] = null;
        animationImages = null;
    }

    private static final void resetVariables() {
        charCodes[14] = 0;
        charCodes[12] = 1;
        // This test must come before keyInput is cleared further down, or it could never pass.
        if (keyInput == 4096
            && (gameFlags & 1) == 0) {
            if (charCodes[2] == 3) {
                charCodes[2] = 1;
            }
        }
        currentTeam = 0;
        otherSlot = 1;
        nextFlags = (short) -1;
        keyInput = 0;
        cursorMode = -1;
        entryData = null;
        entryNames = null;
        extraIds = null;
        frameNames = null;
        currentTitle2 = null;
        slotIds[0] = -1;
        slotIds[1] = -1;
        rightPlayers[0] = -1;
        rightPlayers[1] = -1;
        animationImages = null;
        frameImages = null;
        players = null;
        slotData[0] = null;
        slotData[1] = null;
        releaseDecoder();
    }

    /**
     * Updates selection state and applies actions for the active menu.
     */
    private static final void handleInput(boolean checkSave) {
        if (actionState == 1) {
            setState(-1);
            return;
        }
        if (selectedIndex >= itemCount) {
            return;
        }
        // Each script id owns three shorts in shortTable, and the third holds item flags. Value 2
        // marks an action item. Bits 4-10 give a 7-bit state (0-127). Bits 2-3 choose what bits
        // 11-14 update. Bit 15 (32768) makes navigation skip the item.
        short itemt = shortTable[(activeScript[selectedIndex] * 3) + 2];
        if (actionState == 0) {
            if ((itemt & 2)!= 0) {
                if (66== activeScript[selectedIndex]) {
                    GameState.save();
                }
                actionState = 1;
                setState(-1);
            } else {
                setState((itemt >> 4) & 127);
            }
            switch (itemt & 12) {
            case 4:
                charCodes[(itemt >> 11)& 15] = selectedIndex;
                break;
            case 8:
                // The 4-bit field becomes a single bit. For example, a field of 8 gives 256, one
                // of the keyInput values compared in updateCursor and updateAxisCode.
                keyInput = (short) (1<< ((itemt >> 11) & 15));
                break;
            case 12:
                cursorMode = (itemt >> 11)& 15;
                break;
            case 0:
            default:
                break;
            }
        } else {
            if ((keyState[4] & 33283) != 0) {
                dribbleTimer = selectedIndex;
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
                } while ((shortTable[(
                    activeScript[selectedIndex] * 3)+ 2] & 32768) != 0);
                // An 80-px-tall screen shows 5 rows; any other height shows 8.
                if (screenHeight == 80) {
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
                if ((itemt & 3) == 1) {
                    if ((keyState[4] & 10252) != 0) {
                        int item = (itemt >> 4) & 127;
                        // charCodes[item + 1] holds the number of choices for charCodes[item], and
                        // the value wraps within it. With a max of 3, stepping up from 2 gives 0
                        // and stepping down from 0 gives 2. The max must be above zero.
                        int value = charCodes[item];
                        int max = charCodes[item + 1];
                        if ((keyState[4] & 8200) != 0) {
                            value = (value + 1) % max;
                        } else {
                            if (--value < 0) {
                                value = max - 1;
                            }
                        }
                        charCodes[item] = value;
                        if (item == 6) {
                            if (value == 1) {
                                Navigator.setScreen(0, false);
                            } else {
                                Navigator.back();
                            }
                        }
                    }
                }
            }
        }
        if (checkSave) {
            if ((shortTable[(activeScript[selectedIndex] * 3) + 2]
                & 3) != 1) {
                hintIndex = 299;
            } else {
                hintIndex = -1;
            }
        }
    }

    /**
     * Moves the page index on left/right input; returns whether it moved.
     */
    private static final boolean advanceFocus(int pageSize) {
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
    private static final void setupList(int itemc, int defValue) {
        int len;
        int blockOffset;
        // len is the number of entries that come before this page. Rows past len get script 105,
        // and the row at len is indented and selected. For example, 8 rows, page 1 and cardCount
        // 11 give len 3. A negative len sets selectedIndex to itemCount, which handleInput treats
        // as no selection.
        blockOffset = pageIndex * itemc;
        len = cardCount - blockOffset;
        selectedIndex = 0;
        for (int n = 0; n < itemc; n++) {
            itemIndents[n] = 0;
            if (n > len) {
                activeScript[n] = (short) 105;
            } else {
                if (n == len) {
                    selectedIndex = n;
                    itemIndents[selectedIndex] = 20;
                }
                activeScript[n] = (short) defValue;
            }
            // Names are read for every row, including rows past len, so entryNames must reach
            // pageIndex * itemc + itemc.
            commentaryLines[n] = entryNames[blockOffset + n];
        }
        if (len < 0) {
            selectedIndex = itemCount;
        } else {
            if (len >= itemc) {
                selectedIndex = 0;
                itemIndents[selectedIndex] = 20;
            }
        }
        if (screenHeight == 80) {
            visibleRows = 5;
        } else {
            visibleRows = 8;
        }
        if (itemc > visibleRows) {
            if (selectedIndex < visibleRows || selectedIndex >= itemCount) {
                firstVisible = 0;
            } else {
                firstVisible = selectedIndex - visibleRows + 1;
            }
            lastVisible = firstVisible + visibleRows;
        }
        hintIndex = -1;
    }

    private static final void drawPanel(int itemc, int top) {
        int itemt,iconBase;
        // Rows are 24 px tall. The seven value columns are 20 px wide and start at x 80, so they
        // end at x 220.
        itemt = itemc * 24;
        drawButton(0, 0, top, 220, 10, false);
        graphics.setColor(2236962);
        graphics.fillRect(0, top + 12, 220, itemt);
        graphics.setColor(13369361);
        graphics.fillRect(0, top + 12, 220, 1);
        // With bit 0 of extraBits set, the counter stops at roundLimit once cardCount reaches it;
        // otherwise it shows cardCount + 1.
        if ((extraBits& 1) != 0&& cardCount >= roundLimit) {
            drawText(new StringBuffer()
                .append(texts[99]).append(' ').append(String.valueOf(roundLimit))
                .toString(), 2, top + 6, 6);
        } else {
            drawText(new StringBuffer().append(texts[99])
                .append(' ').append(String.valueOf(1+ cardCount))
                .toString(), 2, top + 6, 6);
        }
        iconBase = 80;
        for (int n = 0; n < 7; n++) {
            drawText(texts[keyCodes[n]], iconBase + 10,top + 6, 3);
            if ((n & 1) != 0) {
                graphics.setColor(7829367);
            } else {
                graphics.setColor(13421772);
            }
            graphics.fillRect(iconBase, top + 13, 20, itemt);
            iconBase += 20;
        }
        top = top + 13;
        for (int n = 0; n < itemc; n++) {
            String iconPos;
            int p = n + firstVisible;
            // With bit 0 set, positions cycle through 1 to 4 instead of counting up.
            if ((extraBits& 1) != 0) {
                iconPos = String.valueOf(((n
                    + firstVisible) & 3)+ 1);
            } else {
                iconPos = String.valueOf((n + firstVisible + 1));
            }
            drawText(new StringBuffer().append(iconPos)
                .append('.').toString(), 36, top + 14, 40);
            drawSlotFrame(37, top + 1,cardStats[(cardOrder[p]* 3) + 1], 0);
            drawText(entryNames[cardOrder[p]], 45, top + 14, 17);
            iconBase = 80;
            for (int m = 0; m < 7; m++) {
                if (cardOrder[p] == chosenIndex) {
                    if ((m & 1)!= 0) {
                        graphics.setColor(7838122);
                    } else {
                        graphics.setColor(10083822);
                    }
                    graphics.fillRect(iconBase, top, 20, 24);
                    graphics.setColor(2236962);
                }
                // Each card has seven values in cardValues and three stats in cardStats, of which
                // the second sets the frame.
                drawText(String.valueOf(cardValues[(
                    cardOrder[p]* 7) + m]),
                    iconBase + 10, top + 12, 3);
                iconBase += 20;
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
    public static final void paintOverlays() {
        if (nextScreen != (-1)) {
            // Anchor 40 is RIGHT | BOTTOM, so the gauge and label hug the lower right corner.
            graphics.drawImage(gaugeImage, 220, 176,40);
            drawText(texts[nextScreen], 215, 175, 40);
        }
        if (hintIndex != (-1)) {
            // Transform 2 mirrors the gauge region. Anchor 36 is LEFT | BOTTOM, which puts it at
            // the lower left.
            graphics.drawRegion(gaugeImage, 0,0, 50, 11, 2, 0, 176, 36);
            drawText(texts[hintIndex], 5, 175, 36);
        }
    }

    private static void updateActionState() {
        // If both keys apply in the same frame, the second check runs last, so actionState ends as
        // 1.
        if (hintIndex != (-1)) {
            if ((keyState[4] & 4144)!= 0) {
                actionState = 0;
            }
        }
        if (nextScreen != (-1)) {
            if ((keyState[4] & 64)!= 0) {
                actionState = 1;
            }
        }
    }

    private static final int lowestBitIndex(int light) {
        // The bits fall into groups of sizes 1, 2, 3 and 2 that map to 0, 1, 2 and 3. For example,
        // 8 gives 2. A value with none of the low eight bits set also returns 0.
        if ((light & 1)!= 0) {
            return 0;
        }
        if((light & 6) != 0) {
            return 1;
        }
        if ((light & 56)!= 0) {
            return 2;
        }
        if ((light & 192) != 0) {
            return 3;
        }
        return 0;
    }

    public static final void swapTiles(int idx1, int idx2) {
        // Each Command's index must match its array position, so the indices are exchanged before
        // the array slots.
        Command swap;
        (swap= players[idx1]).index = idx2;
        players[idx2].index = idx1;
        players[idx1]= players[idx2];
        players[idx2]= swap;
    }

    private static final void setCursorImage(int from,int length,int op1,int op2,boolean opr) {
        titleImage = loadImage(from, length);
        if (opr) {
            actionCode = op1;
        } else {
            actionCode = op2;
        }
    }

    private static final void updateCursor(boolean opr) {
        int chalLev = 0;
        openResource("/k");
        // In this branch chalLev stays 0, so no bit is added to unlockMask.
        if((keyInput == 1024) && hasCustom) {
            if(!extendedMode) {
                titleImage = loadImage(19432, 2316);
            }
        }
        else {
            switch (cursorMode) {
            case 0:
                if (keyInput == 256) {
                    setCursorImage(4463, 1270,69, 255, opr);
                    chalLev = 256;
                } else {
                    setCursorImage(16646, 1251,71, 359, opr);
                    chalLev = 16384;
                }
                break;
            case 1:
                if (keyInput == 256) {
                    setCursorImage(3023, 1440,64, 250, opr);
                    chalLev = 512;
                } else {
                    setCursorImage(17897, 1535,70, 357, opr);
                    chalLev = 32768;
                }
                break;
            case 2:
                setCursorImage(10376, 926,63, 95, opr);
                chalLev = 1;
                break;
            case 3:
                setCursorImage(11302, 1088,62, 94, opr);
                chalLev = 2;
                break;
            case 4:
                setCursorImage(8253, 851,72, 427, opr);
                chalLev = 64;
                break;
            case 5:
                setCursorImage(9104, 1272,73, 428, opr);
                chalLev = 128;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // shift runs from 0 to 3 for modes 6-9. This gives 4..32 or 1024..8192, so each
                // mode owns a distinct bit. The bits stay apart from 1, 2, 64, 128, 256, 512,
                // 16384 and 32768 used by the other modes.
                int shift = cursorMode - 6;
                if (keyInput == 512) {
                    setCursorImage(12390, 1161,58+(shift), 89+(shift), opr);
                    chalLev = 4 << shift;
                } else {
                    if (cursorMode == 6) {
                        setCursorImage(6785, 1468,65+(shift), 251+(shift), opr);
                    } else {
                        setCursorImage(5733, 1052,65+(shift), 251+(shift), opr);
                    }
                    chalLev = 1024 << shift;
                }
                break;
            }
        }
        if (opr) {
            // Bits are only ever added here. The compound assignment narrows to short, so 32768
            // lands in the sign bit.
            unlockMask |= chalLev;
        }
        // Every image in this method comes from /k, which is opened once at the top and released
        // here.
        releaseBuffers();
    }

    private static final void updateAxisCode() {
        switch (keyInput) {
        case 256:
            actionCode = 147;
            break;
        case 512:
            actionCode = 146;
            break;
        case 1024:
            actionCode = 148;
            break;
        case 2048:
            actionCode = 149;
            break;
        // 271 covers every keyInput other than the four single bits listed.
        default:
            actionCode = 271;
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
        labelOptions[slot << 1] = entryNames[idx
            << 1];
        labelOptions[(slot << 1) + 1] = entryNames[(idx << 1) + 1];
        buildSlotImage(slot);
    }

    /**
     * Builds (or updates) the image of a slot from its data.
     */
    private static void buildSlotImage(int slot) {
        // The two-slot array is created on first use and then kept, so rebuilding one slot leaves
        // the other image in place.
        if (animationImages == null) {
            animationImages = new Image[(2* 1)];
        }
        animationImages[slot] = createTintedImage(fontImage,
            (slotData[slot][1]), 17, 11, 9);
    }

    /**
     * Creates an image holding one region of the source image, framed by a grey border.
     */
    public static final Image createTintedImage(Image source, int region, int width, int height, int offset) {
        Image result = Image.createImage(width, height);
        Graphics g = result.getGraphics();
        // The source is shifted up by region × offset so the wanted strip lands at y 1, inside the
        // 1-px border. With offset 9, region 3 starts at source y 27. Anchor 20 is TOP | LEFT.
        g.drawImage(source, 1, 1 + (region * -offset), 20);
        g.setColor(7829367);
        g.drawRect(0, 0, width - 1, height - 1);
        return result;
    }
}
