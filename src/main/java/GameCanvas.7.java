import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the menus and the staged match loading. Every field is static, so state is
 * shared across instances.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] rawData;
    private static int tempValue;
    private static int baseY;
    private static int menuIndex;
    private static final int[][] layoutData;
    private static int scrollPos;
    private static int scrollMax;
    private static final int[] glyphData;
    public static final int[] colorPalette;
    private static int panelX;
    private static int lastIndex;
    private static int panelY;
    private static int panelWidth;
    private static final String[] resourceNames;
    private static final int[] paletteColors;
    private static final int maxItems;
    private static short[] scriptData;
    private static int[] itemValues;
    public static final int[] charCodes;
    private static short[][] imageTable;
    private static final int[] menuIds;
    public static final int[] teamValues;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static Image bannerImage;
    private static Image overlayImage;
    private static Image backgroundImage2;
    private static Image[] frameImages;
    private static Image logoImage;
    private static Image cursorImage;
    private static Image pitchImage;
    private static Image buttonImage2;
    private static Image arrowImage2;
    private static Image ballImage;
    public static Image iconImage;
    private static Image helpImage;
    private static Image titleImage;
    private static Image ballImage2;
    public static byte[] dataBlock;
    public static byte[] dataBlock2;
    private static RecordStore recordStore;
    private static int[][] colorGrid;
    public static byte modeFlag;
    private static int menuState;
    private static int[] offsets;
    public static int cursorMode;
    public static int menuValue;
    public static int menuLength;
    private static int keyDelay;
    public static String[] texts;
    private static String[] descriptions;
    private static String[] descTable;
    public static Animation activeScreen;
    public static Animation bodyText;
    public static final byte[] footerData;
    public static final byte[] bodyBytes;
    private static int roundIndex;
    private static int chosenIndex;
    private static int cardCount;
    private static int codeBits;
    private static int matchCount;
    private static int[] cardStats;
    private static int recordCount;
    private static int teamCount;
    private static int groupSize;
    private static byte[] cardOrder;
    private static byte[] choiceData;
    private static int timer;
    private static byte flagBits2;
    private static boolean paused;
    private static int literalBits;
    private static int[] angleTable;
    private static int[] resultData;
    public static int animFrame2;
    private static int pageIndex;
    private static int pageCount;
    private static int listBottom;
    private static int itemCount;
    private static short[] activeScript;
    private static int listTop;
    private static int selectedIndex;
    private static int visibleRows;
    private static String statusText;
    public static short keyInput;
    private static int loadingStep;
    private static String[] entryNames2;
    private static int[] itemIds;
    public static int currentTeam;
    public static int otherSlot;
    private static int[] rightPlayers;
    public static int[][] slotData;
    private static String[] labelOptions2;
    private static int[] cursorDigits;
    private static int firstVisible;
    private static int lastVisible;
    private static int currentUnit;
    private static int actionState;
    private static int headerY;
    private static int buttonY;
    private static int actionCode;
    private static int dragY;
    public static int nextScreen;
    public static int hintIndex;
    private static int ballAngle;
    private static int ballZ;
    private static int ballTimer;
    private static short checksum;
    private static int[] frameIndices;
    private static String[] frameNames;
    public static int dirtyFlags;

    /**
     * Centres a window of visibleRows rows on the row holding chosenIndex, then loads the string
     * pool.
     */
    private static final void initSelectionWindow() {
        visibleRows = 5;
        int selectedRow = 0;
        // If no row matches chosenIndex, row 0 is treated as selected.
        for (int i = 0; i < recordCount; i++) {
            if (cardOrder[i] == chosenIndex) {
                selectedRow = i;
                break;
            }
        }
        // keep the chosen entry near the middle of the visible rows
        firstVisible = 0;
        // For an even row count the window leans one row down, so the chosen row sits in the upper
        // middle.
        int half = visibleRows >> 1;
        if ((visibleRows & 1) == 0) {
            half--;
        }
        // Rows near either end pin the window to that end instead of centring. With 10 records,
        // row 6 shows rows 4..8 and row 8 shows rows 5..9.
        if (selectedRow >= half) {
            if (selectedRow < recordCount - 1 - half) {
                firstVisible = selectedRow - half;
            } else {
                firstVisible = recordCount - visibleRows;
            }
        }
        lastVisible = firstVisible + visibleRows;
        nextScreen = 3;
        // No hint is shown only when cardCount equals codeBits and there is no choice data.
        if (cardCount == codeBits && choiceData == null) {
            hintIndex = -1;
        } else {
            hintIndex = 299;
        }

        loadStringPool();
    }

    /**
     * Runs one step of match loading per call and redraws the progress bar.
     */
    private static final void executeLoadingStep() {
        (new StringBuffer()).append("sGameStateDisplayMenuLoadingExecute, step: ").append(loadingStep).toString();
        drawGradientBackground(0, 6715272);
        switch(loadingStep) {
            case 0:
                loadInitialState();
                break;
            case 1:
                // Menu images and tables are dropped before the match assets load.
                backgroundImage2 = null;
                buttonImage2 = (ballImage = (bannerImage = (helpImage = (arrowImage2 = (titleImage = null)))));
                frameImages = null;
                activeScript = null;
                itemIds = null;
                entryNames2 = null;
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
                GameState.fieldData = GameState.loadBytes(6265, 88);
                GameState.markerImages = new Image[3][];
                GameState.markerImages[2] = GameState.loadImageSet(6353, 2091);
                loadSecondBlock(8444, 6);
                // Both marker sets are cut from the block loaded just above, so that load must
                // stay first.
                GameState.markerImages[1] = GameState.cutFrames(44, 0, 3, 6);
                GameState.markerImages[0] = GameState.cutFrames(44, 3, 3, 6);
                GameState.markerData = GameState.loadBytes(8450, 40);
                GameState.teamImages = new Image[3][];
                GameState.teamImageData = new byte[3][];
                GameState.teamImages[2] = GameState.loadImageSet(8490, 6661);
                GameState.teamImageData[2] = GameState.loadBytes(15151, 88);
                break;
            case 13: {
                // offsets of the two teams' colour pairs; the second team falls back to its other kit on a clash
                int homeColors = (slotData[0][4] >> (cursorDigits[0] << 2) & 7) * 6;
                int awayColors;
                if ((awayColors = (slotData[1][4] >> (cursorDigits[1] << 2) & 7) * 6) == homeColors) {
                    // The shift binds after the subtraction, so this reads the other nibble of the
                    // away team's value.
                    awayColors = (slotData[1][4] >> (1 - cursorDigits[1] << 2) & 7) * 6;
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
                // cursorDigits picks the first or second, so base 100 gives records at 101 and
                // 134.
                int homeOffset = slotData[0][0] + 1 + cursorDigits[0] * 33;
                int awayOffset = slotData[1][0] + 1 + cursorDigits[1] * 33;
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
                System.arraycopy(teamBytes, 0, TileMap.teamBytes, 0, 9);
                System.arraycopy(teamBytes, 33, TileMap.teamBytes, 9, 9);
                dataBlock2 = teamBytes;
                loadBlock(854, 30995);
                GameState.teamImages[0] = GameState.cutFrames(47, 0, 33, 36);
                GameState.teamImages[1] = GameState.cutFrames(47, 33, 33, 36);
                GameState.teamImageData[0] = GameState.loadBytes(31849, 318);
                // Both teams share one data array, so changing one changes the other.
                GameState.teamImageData[1] = GameState.teamImageData[0];
                releaseBuffers();
                break;
            }
            case 15:
                drawMenuItems();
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
        drawPanel(46, 93, 127, lastIndex);
        int barY = 94;
        // The bar grows 5 pixels per step; after step 24 it is 125 pixels, just inside the
        // 127-wide panel starting at 47.
        int barWidth = loadingStep * 5;

        // One one-pixel row per palette entry, so the bar's height equals colorPalette.length.
        for (int i = 0; i < colorPalette.length; ++i) {
            graphics.setColor(colorPalette[i]);
            graphics.fillRect(47, barY++, barWidth, 1);
        }

        if (null != statusText) {
            drawWrappedText(statusText, '|', 110, panelY, 17, -1);
        }

    }

    private static final void drawMainMenu() {
        updateActionState();
        if (actionState == 0) {
            // 0xf00 covers input values 256, 512, 1024 and 2048.
            if ((keyInput & 0xf00) != 0) {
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
            drawStatusBar();
            if ((keyInput & 0xf00) == 0) {
                int bandY = listTop + itemCount * 12 + 6;
                graphics.setColor(7829367);
                graphics.fillRect(0, bandY, 220, 40);
                drawHighlightBand(bandY, bandY + 40, (byte)3);
                graphics.setClip(81, bandY + 3, 57, 34);
                // pitchImage is a strip of 34-pixel frames and charCodes[14] picks one. The clip
                // limits drawing to that frame, and the full 220x176 clip is restored after.
                graphics.drawImage(pitchImage, 81, bandY + 3 - charCodes[14] * 34, 20);
                graphics.setClip(0, 0, 220, 176);
            }
        }

        drawItemList((String[])null);
        paintOverlays();
    }

    private static final void drawTeamMenu() {
        updateActionState();
        handleInput(true);
        if ((dirtyFlags & -2) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(57, headerY);
            drawStatusBar();
        }

        drawItemList((String[])null);
        paintOverlays();
    }

    /**
     * Sets the info screen's buttons and status text from the save chosen by keyInput.
     */
    private static final void setupStatusText() {
        activeScript = imageTable[32];
        if (keyInput == 32) {
            actionCode = 16;
            setItemIndex(28, 40);
            setItemLevel(28, 41);
            setItemLevel(29, 7);
            byte[] record;
            ballAngle = (record = loadRecord("fkcp"))[0] & 255;
            ballZ = record[1] & 255;
            ballTimer = ((record[2] & 255) << 8) + (record[3] & 255);
            statusText = (new StringBuffer()).append(texts[14]).append(' ').append(ballAngle + 1).append(" - ").append(texts[35]).append(' ').append(ballZ).append('|').append(texts[31]).append(' ').append(ballTimer).append(" - ").append(texts[18]).append(' ').append(texts[19 + (record[8] & 255)]).toString();
        } else if (keyInput == 4096) {
            actionCode = 155;
            setItemIndex(28, 296);
            setItemLevel(28, 78);
            setItemLevel(29, 78);
            statusText = null;
        } else {
            releaseDecoder();
            updateAxisCode();
            cursorMode = -1;
            String recordName;
            if (keyInput == 512) {
                recordName = "cup";
            } else if (keyInput == 256) {
                recordName = "lg";
            } else if (keyInput == 1024) {
                recordName = "sc";
            } else {
                recordName = "uefa";
            }

            byte[] record = loadRecord(recordName);
            // The high nibble is the competition stage and the low nibble indexes the level text
            // at texts[105 + level].
            byte stage = (byte)((record[0] & 240) >> 4);
            int level = record[0] & 15;
            cardCount = record[1] & 255;
            flagBits2 = record[2];
            // cardCount is stored zero-based and shown one-based.
            String roundText = (new StringBuffer()).append(texts[99]).append(' ').append(String.valueOf(cardCount + 1)).toString();
            switch(stage) {
                case 1:
                    if (keyInput == 256) {
                        statusText = (new StringBuffer()).append(texts[55]).append(" - ").append(roundText).toString();
                        break;
                    }

                    statusText = (new StringBuffer()).append(texts[357]).append(" - ").append(roundText).toString();
                    break;
                case 2:
                    // The shift binds after the arithmetic: this is 16 >> (cardCount - 2), so
                    // cardCount 3 gives 8.
                    statusText = (new StringBuffer()).append(texts[95]).append('|').append(buildLabel(16 >> cardCount - 3 + 1, 3, roundText)).toString();
                    break;
                case 3:
                    statusText = (new StringBuffer()).append(texts[94]).append('|').append(buildLabel(8 >> cardCount - 3 + 1, 3, roundText)).toString();
                    break;
                case 4:
                    statusText = (new StringBuffer()).append(texts[427]).append('|').append(buildLabel(16 >> cardCount - 6 + 1, 6, roundText)).toString();
                    break;
                case 5:
                    statusText = (new StringBuffer()).append(texts[428]).append('|').append(buildLabel(32 >> cardCount - 6 + 1, 6, roundText)).toString();
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    if (keyInput == 512) {
                        // The stage counts 6..9 map to texts[89..92].
                        statusText = (new StringBuffer()).append(texts[89 + (stage - 6)]).append('|').append(buildLabel(16 >> cardCount + 1, 0, roundText)).toString();
                        break;
                    }

                    statusText = (new StringBuffer()).append(texts[55]).append(" - ").append(roundText).toString();
                    break;
                default:
                    if (keyInput == 256) {
                        statusText = (new StringBuffer()).append(texts[255]).append(" - ").append(roundText).toString();
                    } else {
                        statusText = (new StringBuffer()).append(texts[359]).append(" - ").append(roundText).toString();
                    }
            }

            statusText = (new StringBuffer()).append(statusText).append('|').append(texts[104]).append(' ').append(texts[level + 105]).toString();
            // 2560 is 2048|512; both variants share the button setup below.
            if ((keyInput & 2560) != 0) {
                if (keyInput == 512) {
                    setItemIndex(28, 295);
                } else {
                    setItemIndex(28, 298);
                }

                if ((flagBits2 & 1) != 0) {
                    setItemLevel(29, 38);
                } else if ((flagBits2 & 16) != 0) {
                    setItemLevel(29, 31);
                } else {
                    setItemLevel(29, 36);
                }
            } else if (keyInput == 1024 && cardCount == 15) {
                setItemIndex(28, 297);
                setItemLevel(29, 55);
            } else {
                setItemIndex(28, 297);
                setItemLevel(29, 37);
            }

            setItemLevel(28, 27);
            // Both slot entries are cleared when a saved competition is loaded.
            slotData[0] = (slotData[1] = null);
        }

        loadItems(baseY);
        selectedIndex = 1;
        hintIndex = 299;
        nextScreen = 3;
    }

    private static final void drawInfoPanel() {
        updateActionState();
        handleInput(true);
        if ((dirtyFlags & -2) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(actionCode, headerY);
        }

        if (dirtyFlags != 0) {
            String text;
            if (activeScript[selectedIndex] == 29) {
                text = statusText;
            } else if (keyInput == 32) {
                text = texts[37];
            } else {
                text = texts[294];
            }

            if (text != null) {
                // The band is the wrapped text height plus 10, with dividers just above and below
                // it.
                dragY = textHeight(text) + 10;
                graphics.setColor(13421772);
                graphics.fillRect(0, 90, 220, dragY);
                drawWrappedText(text, '|', 110, 95, 17, -1);
                drawDivider(87);
                drawDivider(90 + dragY);
            }
        }

        drawItemList((String[])null);
        paintOverlays();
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

        if (keyInput == 32) {
            if (activeScript[selectedIndex] == 28) {
                return;
            }

            byte[] record = loadRecord("fkcp");
            rightPlayers[currentTeam] = record[4] & 255;
            // Fields in the "fkcp" record: 0 angle, 1 z, 2-3 timer, 4 player count, 5-6 team
            // entry, 7 pitch, 8 a text selector.
            int teamEntry = ((record[5] & 255) << 8) + (record[6] & 255);
            int pitch = record[7] & 255;
            openResource("/m");
            loadBlock(1188, 919);
            int entryPos = offsets[7] + 1;
            int opponentEntry = (dataBlock[entryPos] & 255) << 8 | dataBlock[entryPos + 1] & 255;
            releaseBuffers();
            openResource("/o");
            loadBlock(0, 23292);
            closeStream();
            loadSlotEntry(currentTeam, teamEntry);
            loadSlotEntry(otherSlot, opponentEntry);
            releaseBuffers();
            initTables();
            buildSlotImage(currentTeam);
            buildSlotImage(otherSlot);
            // Pitch codes 11 and up swap tiles onto base pitch 0 (code 11) or 10 (any higher
            // code), and the base becomes the pitch type.
            if (pitch >= 11) {
                if (pitch == 11) {
                    currentUnit = 0;
                } else {
                    currentUnit = 10;
                }

                swapTiles(currentUnit, pitch);
                GameState.pitchType = currentUnit;
            } else {
                GameState.pitchType = pitch;
            }

            GameState.initialBallAngle = ballAngle;
            GameState.initialBallZ = ballZ;
            GameState.initialBallTimer = ballTimer;
            charCodes[2] = record[8] & 255;
            return;
        }

        if (keyInput == 4096) {
            if (activeScript[selectedIndex] == 28) {
                deleteProgress();
                resetStateStack();
                return;
            }

            byte[] record;
            // Unlike the other fields this byte is not masked, so values above 127 come back
            // negative.
            cardCount = (record = loadRecord("et"))[0];
            checksum = (short)(((record[1] & 255) << 8) + (record[2] & 255));
            slotData[currentTeam][3] = (record[3] & 255) << 16 | (record[4] & 255) << 8 | record[5] & 255;
            frameIndices = new int[16];
            frameNames = new String[16];
            // The "et" record holds sixteen 3-byte values in bytes 6..53, then sixteen
            // length-prefixed names from byte 54. A non-positive length leaves that name null.
            int valuePos = 6;
            int namePos = 54;

            for (int i = 0; i < 16; i++) {
                frameIndices[i] = (record[valuePos++] & 255) << 16 | (record[valuePos++] & 255) << 8 | record[valuePos++] & 255;
                byte nameLength;
                if ((nameLength = record[namePos++]) > 0) {
                    frameNames[i] = new String(record, namePos, nameLength);
                }

                namePos += nameLength;
            }
            return;
        }

        if (activeScript[selectedIndex] == 28) {
            clearSaves(false);
            resetStateStack();
            return;
        }

        loadNextMatch();
    }

    private static final void drawTransitionPage() {
        updateActionState();
        handleInput(true);
        if ((dirtyFlags & -2) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(actionCode, headerY);
            if (keyInput == 2048) {
                graphics.drawRegion(helpImage, 0, selectedIndex * 70, 69, 70, 0, 110, 146, 33);
            }
        }

        drawItemList((String[])null);
        paintOverlays();
    }

    private static final void drawConfirmPage() {
        updateActionState();
        handleInput(true);
        // Unlike the other pages, any dirty flag here, bit 0 included, repaints the background and
        // header.
        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            if (keyInput == 512) {
                drawTextRow(336, headerY);
            } else {
                drawTextRow(338, headerY);
            }
        }

        drawItemList((String[])null);
        paintOverlays();
    }

    /**
     * Places the player's team in a random card slot and fills the others with distinct random
     * teams from the mode's list.
     */
    private static final void prepareSquadSelection() {
        hintIndex = 345;
        nextScreen = 3;
        updateCursor(false);
        setScreenMode(actionCode, 2);
        initDecoder((byte)-1);
        // Each card takes three ints in cardStats; the player's team goes into a random slot.
        int chosenPos = (chosenIndex = RandomSource.nextInt(recordCount)) * 3;
        cardStats[chosenPos] = slotData[currentTeam][0];
        cardStats[chosenPos + 1] = slotData[currentTeam][1];
        cardStats[chosenPos + 2] = slotData[currentTeam][3];
        (entryNames2 = new String[groupSize])[chosenIndex] = labelOptions2[(currentTeam << 1) + 1];
        int ownEntry = cardStats[chosenIndex * 3];
        openResource("/m");
        loadBlock(1188, 919);
        closeStream();
        int modeCode;
        if ((modeCode = getModeCode()) == -1) {
            modeCode = 6;
        }

        int readPos = offsets[modeCode] + 1;
        int poolSize;
        int[] pool;
        if (charCodes[16] == 0) {
            pool = new int[poolSize = dataBlock[offsets[modeCode]] & 255];

            for (int i = 0; i < poolSize; i++) {
                pool[i] = (dataBlock[readPos++] & 255) << 8 | dataBlock[readPos++] & 255;
            }

            if (keyInput == 1024) {
                int remaining = recordCount;

                while (remaining-- > 0) {
                    int pick;
                    int entry;
                    do {
                        pick = RandomSource.nextInt(poolSize);
                    } while ((entry = pool[pick]) == -1 || entry == ownEntry);

                    angleTable[remaining] = entry;
                    pool[pick] = -1;
                }
            }
        } else {
            int listSize = dataBlock[offsets[modeCode]] & 255;
            int needed;
            if (keyInput == 1024) {
                needed = recordCount << 1;
            } else {
                needed = groupSize;
            }

            pool = new int[poolSize = groupSize - 1];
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

                if (keyInput != 1024) {
                    pool[i] = entry;
                } else if (i < recordCount) {
                    angleTable[i] = entry;
                } else {
                    pool[i - recordCount] = entry;
                }
            }
        }

        openResource("/o");
        // This load replaces the /m data in dataBlock, so the pool must already be copied out
        // above. Entries are byte offsets into this block.
        loadBlock(0, 23292);
        closeStream();
        int slot = groupSize;

        while (slot-- > 0) {
            if (slot != chosenIndex) {
                int pick;
                int entry;
                do {
                    pick = RandomSource.nextInt(poolSize);
                } while ((entry = pool[pick]) == -1 || entry == ownEntry);

                int statPos = slot * 3;
                cardStats[statPos] = entry;
                cardStats[statPos + 1] = dataBlock[entry] & 255;
                // Stats per slot are three ints: the entry offset, the byte at that offset, and a
                // big-endian 24-bit value 113 bytes further on.
                cardStats[statPos + 2] = (dataBlock[entry + 113] & 255) << 16 | (dataBlock[entry + 113 + 1] & 255) << 8 | dataBlock[entry + 113 + 2] & 255;
                entryNames2[slot] = readPooledString(entry);
                pool[pick] = -1;
            }
        }

        releaseBuffers();
    }

    private static final void updateStatusScreen() {
        // A finished animation counts as confirmed, so the screen advances without a key press.
        if (animFrame2 <= 0) {
            actionState = 0;
        } else {
            updateActionState();
        }

        if (actionState == 1) {
            releaseDecoder();
            setState(-1);
        } else if (actionState == 0) {
            // 0x500 is 1024|256.
            if ((keyInput & 0x500) != 0) {
                setState(37);
            } else if ((flagBits2 & 1) != 0) {
                setState(38);
            } else {
                setState(36);
            }
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
        }

        drawStrip(0, 88, 6);
        graphics.drawImage(titleImage, 110, 88, 3);
        setFont(bodyText, bodyBytes);
        stepAnimation(88, false);
        setFont(activeScreen, footerData);
        paintOverlays();
    }

    /**
     * Draws two mirrored trees of literalBits levels around the centre, with a ball frame chosen
     * by cursorMode.
     */
    private static final void drawRatingPanel() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else if (actionState == 0) {
            if (resultData != null && !paused) {
                setState(31);
            } else {
                setState(39);
            }
        }

        if (dirtyFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(93, buttonY);
            // Sizes grow with depth. With 3 levels the box is 142 by 115 (17+56+28+14), centred on
            // 110,88 at 39,31.
            int boxWidth = literalBits * 14 + 100;
            int boxHeight = 17;

            for (int i = 0; i < literalBits; i++) {
                boxHeight += 56 >> i;
            }

            int boxX = 110 - (boxWidth >> 1);
            int boxY = 88 - (boxHeight >> 1);
            drawPanel(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(2236962);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(6710886);
            graphics.fillRect(81, 88, 58, 1);
            drawTree(81, 88, 0, 0, literalBits, false);
            drawTree(139, 88, 0, 0, literalBits, true);
            graphics.setClip(90, 66, 39, 44);
            Graphics target = graphics;
            Image image = ballImage2;
            int frame;
            // Modes 2..5 map to fixed 44-pixel frames of ballImage2; any other mode shows frame 4.
            switch (cursorMode) {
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

            target.drawImage(image, 110, 66 - frame * 44, 17);
            graphics.setClip(0, 0, 220, 176);
        }

        paintOverlays();
    }
}
