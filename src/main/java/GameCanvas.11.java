import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] packedData;
    private static int baseY;
    private static final int[][] bonusTable;
    private static final int[] colorPalette;
    public static final int[] colorTable;
    private static int viewWidth;
    private static int layerIndex;
    private static final String[] labels;
    private static final int[] cellWidths;
    private static short[] shortTable;
    private static int[] indexBuffer;
    public static final int[] charCodes;
    private static short[][] imageTable;
    private static final int[] rowOffsets;
    public static final int[] keyState;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String messageText;
    private static byte displayMode;
    private static Image panelImage;
    private static Image cursorImage2;
    private static Image iconImage;
    private static InputStream resourceStream;
    private static int streamOffset;
    public static byte[] dataBlock;
    private static int dataLength;
    private static byte flagBits;
    private static int markerX;
    private static int markerY;
    public static int gameMode;
    private static byte lastCommand;
    public static int pendingBonus;
    private static int frameCounter;
    private static int choiceIndex;
    private static String currentTitle2;
    private static boolean actionReady;
    private static int[] detailValues;
    public static String[] texts;
    public static Animation activeScreen;
    public static Animation bodyText;
    public static final byte[] footerData;
    public static final byte[] bodyBytes;
    public static int fontHeight;
    private static int cursorX;
    private static int cardCount;
    private static int[] cardStats;
    private static short[] activeScript;
    private static String[] commentaryLines;
    private static int selectedIndex;
    private static long seed;
    private static int animCounter;
    public static int screenHeight;
    private static int nextState;
    private static int animFrame;
    private static String statusText;
    public static short keyInput;
    public static short nextFlags;
    private static int pageIndex;
    private static String[] entryNames;
    public static int currentTeam;
    public static int otherSlot;
    private static int[] slotIds;
    private static int[] rightPlayers;
    public static int[][] slotData;
    private static int[] cursorDigits;
    private static int highlightColor;
    private static int currentUnit;
    public static byte[] saveData;
    private static int actionState;
    private static int headerY;
    private static int buttonY;
    private static int timerTicks;
    private static int dragY;
    public static int nextScreen;
    public static int hintIndex;
    public static Command[] players;
    private static short bonusGold;
    private static short spinZ;
    private static char[] charBuf;
    private static byte[] nameBuffer;
    private static byte[] textBytes2;
    public static int frameCounter2;
    private static int frameLimit;
    private static long lastFrameTime;
    public static int dirtyFlags;

    private static final void initUnitSetup() {
        selectedIndex = 0;
        highlightColor = 8960972;
        // Stats are copied from the player only when textBytes2 is null. On later entries the
        // edits in progress survive.
        if (textBytes2 == null) {
            animFrame = 0;
            spinZ = 0;
            statusText = players[currentUnit].name;
            textBytes2 = new byte[6];
            System.arraycopy(players[currentUnit].stats, 0, textBytes2, 0, 6);
            for (int n = 0; n < 6; ++n) {
                byte by = textBytes2[n];
                // charCodes[22+2n] holds stat n and charCodes[23+2n] its upper limit, stat +
                // bonusGold + 1 capped at 16. Stat 9 with bonusGold 3 gives 13; stat 12 with
                // bonusGold 3 gives 16.
                GameCanvas.charCodes[22 + (n << 1)] = by;
                // spinZ keeps the total of the six stats as first copied. Later point budgets are
                // measured against it.
                spinZ += by;
                GameCanvas.charCodes[22 + (n << 1) + 1] = (int)by + (int)bonusGold < 15 ? (int)by + (int)bonusGold + 1 : 16;
            }
        }
        activeScript = imageTable[53];
        loadItems(93);
        hintIndex = -1;
        nextScreen = 3;
    }

    private static final void updateUnitSetup() {
        updateActionState();
        // Item 103 zeroes every stat and moves the whole total into animFrame as free points.
        if (activeScript[selectedIndex] == 103 && actionState == 0) {
            animFrame = spinZ;
            for (int n = 0; n < 6; ++n) {
                GameCanvas.charCodes[22 + (n << 1)] = 0;
                textBytes2[n] = 0;
                GameCanvas.charCodes[22 + (n << 1) + 1] = animFrame + bonusGold < 15 ? animFrame + bonusGold + 1 : 16;
            }
            actionState = -1;
        } else {
            // Item 104 commits: unspent points go into bonusGold, and the stats and name are
            // written back to the player.
            if (actionState == 0 && activeScript[selectedIndex] == 104) {
                bonusGold += animFrame;
                animFrame = 0;
                System.arraycopy(textBytes2, 0, players[currentUnit].stats, 0, 6);
                players[currentUnit].name = statusText;
            }
            handleInput(true);
            if (activeScript[selectedIndex] >= 96 && activeScript[selectedIndex] <= 101 && (keyState[4] & 0x280C) != 0) {
                // Items 96..101 edit stat selectedIndex, so those items must sit at list positions
                // 0..5.
                textBytes2[selectedIndex] = (byte)GameCanvas.charCodes[22 + (selectedIndex << 1)];
                int n = 0;
                for (int i = 0; i < 6; ++i) {
                    n += textBytes2[i];
                }
                // Free points equal the original total minus the current sum. Each limit becomes
                // value + bonusGold + free + 1, capped at 16. Total 30 with current sum 27 leaves
                // 3 free, so a stat of 5 with bonusGold 0 may reach 9.
                animFrame = spinZ - n;
                for (int i = 0; i < 6; ++i) {
                    int n2 = GameCanvas.charCodes[22 + (i << 1)];
                    GameCanvas.charCodes[22 + (i << 1) + 1] = n2 + bonusGold + animFrame < 15 ? n2 + bonusGold + animFrame + 1 : 16;
                }
            }
        }
        if (GameCanvas.dirtyFlags != 0) {
            GameCanvas.drawGradientBackground(0, 6715272);
            GameCanvas.drawTextRow(117, buttonY);
            GameCanvas.drawTitleBar(12, 17, 42, false);
            GameCanvas.drawText(statusText, 20, 19, 6);
            GameCanvas.drawText(new StringBuffer().append(String.valueOf(bonusGold + animFrame)).append(' ').append(texts[27]).toString(), 190, 19, 10);
            GameCanvas.drawPreview(players[currentUnit].stats, textBytes2, 1, activeScript[selectedIndex] == 101);
        }
        GameCanvas.drawItemList((String[]) null);
        GameCanvas.paintOverlays();
    }

    private static final void loadNameChars() {
        selectedIndex = 0;
        hintIndex = 299;
        nextScreen = 3;
        char[] arrc = new char[statusText.length()];
        int n = arrc.length;
        statusText.getChars(0, n, arrc, 0);
        nameBuffer = new byte[12];
        // Only the first 12 characters are kept. Positions past a shorter name stay 0, that is,
        // charBuf[0].
        for (int i = 0; i < 12 && i < n; ++i) {
            int n2 = 0;
            // The scan has no bound, so every character of statusText must occur in charBuf.
            while (charBuf[n2++] != arrc[i]) {
            }
            nameBuffer[i] = (byte)(n2 - 1);
        }
    }

    private static final void updateNameEntry() {
        updateActionState();
        if (actionState != -1) {
            setState(-1);
            if (actionState == 0) {
                String string = "";
                for (int i = 0; i < 12; ++i) {
                    string = new StringBuffer().append(string).append(charBuf[nameBuffer[i]]).toString();
                }
                String string2 = string.trim();
                // An entry that trims to nothing keeps the previous name.
                if (string2.length() > 0) {
                    statusText = string2;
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
            GameCanvas.drawTextRow(116, buttonY);
        }
        if (dirtyFlags != 0) {
            graphics.setColor(7829367);
            graphics.fillRect(0, 56, 220, 65);
            GameCanvas.drawHighlightBand(56, 121, (byte)3);
            graphics.setColor(10066329);
            GameCanvas.setFont(bodyText, bodyBytes);
            int n = 15;
            for (int i = 0; i < 12; ++i) {
                GameCanvas.drawText(String.valueOf(charBuf[nameBuffer[i]]), n + 7, 93, 33);
                graphics.fillRect(n, 95, 14, 2);
                if (selectedIndex == i) {
                    graphics.drawRegion(cursorImage2, 0, 0, 9, 6, 1, n + 2, 70, 20);
                    graphics.drawImage(cursorImage2, n + 2, 99, 20);
                }
                n += 16;
            }
            GameCanvas.setFont(activeScreen, footerData);
        }
        GameCanvas.paintOverlays();
    }

    private static final void initLevelSelect() {
        // Opens on the page that holds entry cardCount.
        pageIndex = cardCount / 8;
        activeScript = imageTable[54];
        loadItems(baseY);
        if (entryNames == null) {
            GameCanvas.openResource("/o");
            GameCanvas.loadBlock(0, 23292);
            GameCanvas.closeStream();
            entryNames = new String[32];
            int n = 32;
            while (n-- > 0) {
                int n2 = cardStats[n];
                try {
                    // An entry that fails to parse is skipped and its name stays null.
                    n2 += 149;
                    // entry is a length-prefixed UTF string
                    int n3 = ((dataBlock[n2] & 0xFF) << 8 | dataBlock[n2 + 1] & 0xFF) + 2;
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(dataBlock, n2, n3));
                    String string = DataInputStream.readUTF(dataInputStream);
                    entryNames[n] = string;
                }
                catch (Throwable throwable) {
                }
            }
        }
        GameCanvas.releaseBuffers();
        commentaryLines = new String[8];
        GameCanvas.setupList(8, 106);
        nextScreen = 3;
    }

    private static final void updateLevelSelect() {
        updateActionState();
        if (GameCanvas.advanceFocus(4)) {
            GameCanvas.setupList(8, 106);
        } else {
            GameCanvas.handleInput(true);
            if (actionState == 0) {
                charCodes[2] = pageIndex;
                otherSlot = 1 - currentTeam;
                // Eight entries per page: page 2, row 5 selects entry 21.
                int n = (pageIndex << 3) + selectedIndex;
                slotIds[otherSlot] = n;
                GameCanvas.openResource("/o");
                GameCanvas.loadBlock(0, 23292);
                GameCanvas.closeStream();
                GameCanvas.loadSlotEntry(otherSlot, cardStats[n]);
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
        GameCanvas.drawItemList(commentaryLines);
        GameCanvas.paintOverlays();
    }

    private static final void initStageSelect() {
        if (seed == 0L) {
            resetStateStack();
        }
        Match.lineup = null;
        Match.lineupSlots = null;
        Match.cachedState = null;
        Match.cachedData = null;
        currentTitle2 = null;
        GameCanvas.clearSlotState();
        cardCount = lastCommand;
        // Five entries per page, opening on the page that holds entry cardCount.
        pageIndex = cardCount / 5;
        activeScript = imageTable[58];
        loadItems(baseY);
        if (entryNames == null) {
            entryNames = new String[20];
            int n = 20;
            while (n-- > 0) {
                GameCanvas.entryNames[n] = new StringBuffer().append(texts[276]).append(" ").append(n + 1).toString();
            }
        }
        commentaryLines = new String[20];
        GameCanvas.setupList(5, 111);
        nextScreen = 3;
    }

    private static final void updateStageSelect() {
        updateActionState();
        if (GameCanvas.advanceFocus(4)) {
            GameCanvas.setupList(5, 111);
        } else {
            GameCanvas.handleInput(true);
            if (actionState == 0) {
                int n;
                gameMode = n = selectedIndex + pageIndex * 5;
                GameCanvas.openResource("/m");
                byte[] arrby = GameCanvas.readBytes(2382, 198);
                GameCanvas.releaseBuffers();
                int n2 = 0;
                // skip the records of the preceding stages
                while (0 != n--) {
                    n2 += 7;
                    int n3 = arrby[n2];
                    n2 += n3 << 1;
                    ++n2;
                }
                GameCanvas.openResource("/o");
                GameCanvas.loadBlock(0, 23292);
                GameCanvas.closeStream();
                // Fixed part of the selected record: two big-endian 16-bit entry offsets (slot 0,
                // slot 1), then pendingBonus, frameCounter and choiceIndex.
                n2 += 2;
                int n4 = (arrby[n2 - 2] & 0xFF) << 8 | arrby[n2 - 1] & 0xFF;
                GameCanvas.loadSlotEntry(0, n4);
                slotIds[0] = slotData[0][1];
                GameCanvas.buildSlotImage(0);
                n2 += 2;
                n4 = (arrby[n2 - 2] & 0xFF) << 8 | arrby[n2 - 1] & 0xFF;
                GameCanvas.loadSlotEntry(1, n4);
                slotIds[1] = slotData[1][1];
                GameCanvas.buildSlotImage(1);
                GameCanvas.initTables();
                cursorDigits[0] = 0;
                cursorDigits[1] = 1;
                Match.lineup = new Command[5];
                Match.lineupSlots = new byte[10];
                Match.counters[0] = 0;
                Match.counters[1] = 0;
                Match.counters[2] = 0;
                Match.counters[3] = 0;
                Match.counters[4] = 5;
                Match.counters[5] = 5;
                pendingBonus = arrby[n2++];
                frameCounter = arrby[n2++];
                choiceIndex = arrby[n2++];
                int n5 = arrby[n2++];
                while (0 != n5--) {
                    byte by = arrby[n2++];
                    Command command = players[by];
                    // Player indices 0..15 belong to team 0 and 16..31 to team 1.
                    command.team = by / 16;
                    Match.assignUnit(command.team, command, arrby[n2++]);
                }
                GameCanvas.releaseBuffers();
                GameCanvas.setFont(activeScreen, footerData);
                currentTitle2 = "";
                StringBuffer stringBuffer = new StringBuffer();
                if (0 != pendingBonus) {
                    // '|' is the line separator for wrapped text, so any in the source strings are
                    // turned into spaces before wrapping to 202 px.
                    stringBuffer.append(texts[276 + pendingBonus].replace('|', ' '));
                    stringBuffer.append(' ');
                    if (Match.counters[0] < Match.counters[1]) {
                        stringBuffer.append(texts[290].replace('|', ' '));
                    } else {
                        stringBuffer.append(texts[291].replace('|', ' '));
                    }
                    // "||" leaves an empty line between the optional bonus paragraph and the main
                    // one.
                    currentTitle2 = new StringBuffer().append(currentTitle2).append(GameCanvas.wrapText(stringBuffer, 202)).append("||").toString();
                    stringBuffer.delete(0, stringBuffer.length());
                }
                stringBuffer.append(texts[285 + choiceIndex].replace('|', ' '));
                stringBuffer.append(' ');
                // frameCounter is halved to pick the string: frameCounter 3 selects texts[283].
                stringBuffer.append(texts[282 + (frameCounter >> 1)].replace('|', ' '));
                currentTitle2 = new StringBuffer().append(currentTitle2).append(GameCanvas.wrapText(stringBuffer, 202)).toString();
            }
        }
        if (dirtyFlags != 0) {
            GameCanvas.drawGradientBackground(0, 6715272);
            GameCanvas.drawTextRow(276, headerY);
            GameCanvas.drawButton(1, 0, 20, 200, 0, false);
            GameCanvas.drawText(texts[105 + pageIndex], 110, 26, 3);
            GameCanvas.drawSelector(selectedIndex, 52, 160, 23);
        }
        GameCanvas.drawItemList(commentaryLines);
        GameCanvas.paintOverlays();
    }

    private static final void initPause() {
        if (actionState == -1) {
            seed = 0L;
            GameCanvas.initScreens(true);
            nextScreen = -1;
            if (actionReady) {
                statusText = texts[281];
                // The next stage unlocks only after playing the latest unlocked one, and never
                // past 19, which matches the 20 stage entries.
                if (lastCommand < 19 && gameMode == lastCommand) {
                    ++lastCommand;
                    GameCanvas.saveSettings();
                }
                Navigator.play(8);
            } else {
                statusText = texts[280];
                Navigator.play(9);
            }
        } else {
            nextScreen = 3;
        }
        GameCanvas.setFont(bodyText, bodyBytes);
        int n = GameCanvas.stringWidth(texts[276]);
        GameCanvas.setFont(activeScreen, footerData);
        // Centres the label (width n), 6 px of gap and the 20 px number box around x=110. For n=40
        // the label starts at 77 and animFrame is 120.
        int n2 = 110 - (n + 6 + 20 >> 1);
        animFrame = n2 + n + 3;
        detailValues = new int[7];
        GameCanvas.detailValues[0] = -1;
        GameCanvas.detailValues[1] = 9;
        GameCanvas.detailValues[4] = GameCanvas.textHeight(currentTitle2);
        GameCanvas.detailValues[5] = 107;
        GameCanvas.detailValues[6] = 53;
        // Text shorter than the 53 px panel is placed at y=133. Longer text starts at the top of
        // the panel, at y=107.
        if (GameCanvas.detailValues[4] < GameCanvas.detailValues[6]) {
            GameCanvas.detailValues[2] = 133;
            GameCanvas.detailValues[3] = 6;
        } else {
            GameCanvas.detailValues[2] = 107;
            GameCanvas.detailValues[3] = 20;
        }
        timerTicks = 45;
        hintIndex = 299;
    }

    private static final void updatePause() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
            return;
        }
        if (actionState == 0) {
            // An empty stack (cleared in initPause) has nowhere to return to. State 84 is pushed
            // as the return point and 57 is entered directly.
            if (seed == 0L) {
                pushState(84);
                nextState = 57;
                return;
            }
            setState(7);
            return;
        }
        updateMenuScroll(0);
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
            GameCanvas.setFont(bodyText, bodyBytes);
            GameCanvas.drawText(texts[276], animFrame - 3, headerY, 10);
            GameCanvas.drawText(String.valueOf(gameMode + 1), animFrame + 13, headerY, 3);
            GameCanvas.setFont(activeScreen, footerData);
            GameCanvas.drawStatus();
            GameCanvas.drawScore();
            // seed == 0 marks a finished stage, which shows the result text instead of the two
            // wheels.
            if (0L == seed) {
                GameCanvas.setFont(bodyText, bodyBytes);
                GameCanvas.drawText(statusText, 110, 61, 3);
                GameCanvas.setFont(activeScreen, footerData);
            } else {
                graphics.setColor(7829367);
                graphics.fillRect(0, 33, 220, 53);
                GameCanvas.drawHighlightBand(33, 86, (byte)0);
                GameCanvas.drawWheel(0, 44, 59, 0, false);
                GameCanvas.drawWheel(1, 176, 59, 0, true);
            }
            GameCanvas.drawButton(1, 220, 90, 200, 6, true);
            GameCanvas.drawText(texts[103], 110, 96, 3);
            GameCanvas.drawPanel(2, 106, 216, 55);
            graphics.setColor(2236962);
            graphics.fillRect(2, 106, 216, 55);
        }
        GameCanvas.drawWrappedText(currentTitle2, '|', detailValues[1], detailValues[2], detailValues[3], 0);
        GameCanvas.paintOverlays();
    }

    private static final void initCharMenu() {
        if (keyInput == 64 && animCounter == 63) {
            cursorX = frameCounter2;
        }
        dragY = 0;
        if (keyInput == 16) {
            if (nextFlags == -1) {
                activeScript = imageTable[20];
            } else {
                activeScript = imageTable[19];
            }
        } else if ((keyInput & 0x84) != 0) {
            activeScript = imageTable[18];
        } else {
            if (keyInput == 32) {
                activeScript = imageTable[21];
                GameCanvas.setItemLocked(87, Match.phase > 2);
            } else if (keyInput == 64) {
                activeScript = imageTable[22];
            } else {
                activeScript = imageTable[17];
                // Item 87 stays open only when it is this team's turn, a unit is selected, that
                // unit has role 8, 3 or 7 in either role slot, and teamCounters[3 + currentTeam]
                // is not positive.
                GameCanvas.setItemLocked(87, Match.activeTeam != currentTeam || Match.selectedUnit == null
                        || Match.selectedUnit.primaryRole != 8 && Match.selectedUnit.secondaryRole != 8 && Match.selectedUnit.primaryRole != 3 && Match.selectedUnit.secondaryRole != 3 && Match.selectedUnit.primaryRole != 7 && Match.selectedUnit.secondaryRole != 7
                        || Command.teamCounters[3 + currentTeam] > 0);
            }
            if (Match.pendingCount > 0 && Match.pendingTarget != null) {
                GameCanvas.setItemLocked(64, false);
            } else {
                GameCanvas.setItemLocked(64, true);
            }
        }
        if ((keyInput & 0xE0) != 0) {
            GameCanvas.setItemIndex(63, 44);
        } else if (keyInput == 4) {
            GameCanvas.setItemIndex(63, 332);
        } else if (keyInput == 16) {
            GameCanvas.setItemIndex(63, 333);
        } else {
            GameCanvas.setItemIndex(63, 331);
        }
        GameCanvas.loadItems(-1);
        nextScreen = 3;
        frameLimit = 18;
        // Sets redraw bits other than bit 0 so the next frame repaints everything.
        dirtyFlags |= 0xD0;
        timerTicks = 0;
    }

    private static final void updateCharMenu() {
        if (keyInput == 32) {
            if (timerTicks > 0) {
                --timerTicks;
            } else {
                nextScreen = 3;
            }
        }
        if (timerTicks == 0) {
            updateActionState();
            if (actionState == 0 && activeScript[selectedIndex] == 91) {
                // Input is blocked while the 27-tick message is shown, and ticks only count down
                // when keyInput is 32.
                timerTicks = 27;
                actionState = -1;
                nextScreen = -1;
                hintIndex = -1;
                // Record layout: stage, step, time as 16-bit big-endian, rightPlayers entry,
                // slotData value as 16-bit big-endian, unit id and charCodes[2]. Each value keeps
                // only the bytes written. Match.selectedUnit must be non-null here.
                byte[] arrby = new byte[9];
                arrby[0] = (byte)Match.progressStage;
                arrby[1] = (byte)Match.progressStep;
                arrby[2] = (byte)(Match.progressTime >> 8);
                arrby[3] = (byte)Match.progressTime;
                arrby[4] = (byte)rightPlayers[currentTeam];
                arrby[5] = (byte)(slotData[currentTeam][0] >> 8);
                arrby[6] = (byte)slotData[currentTeam][0];
                arrby[7] = (byte)Match.selectedUnit.unitId;
                arrby[8] = (byte)charCodes[2];
                GameCanvas.saveRecord("fkcp", arrby, 9);
                flagBits = (byte)(flagBits | 0x10);
                GameCanvas.saveSettings();
            } else {
                GameCanvas.handleInput(true);
            }
        }
        if ((dirtyFlags & 0xFFFFFFFE) != 0) {
            Match.render();
            GameCanvas.drawHeaderRow(307);
            GameCanvas.drawCursorRow();
        }
        GameCanvas.drawItemList((String[]) null);
        if (timerTicks > 0) {
            graphics.setColor(7829367);
            graphics.fillRect(0, 73, 220, 30);
            GameCanvas.drawHighlightBand(73, 103, (byte)0);
            GameCanvas.drawWrappedText(texts[98], '|', 110, 88, 3, -1);
        }
        GameCanvas.paintOverlays();
    }

    private static final void initGameOver() {
        seed = 0L;
        frameLimit = 18;
        Match.ended = false;
        Match.autoMode = charCodes[10] == 0;
        dirtyFlags |= 0xD0;
        if ((keyInput & 0x94) == 0) {
            if (Match.resultCode == 0 || Match.resultCode == 16) {
                Navigator.playMode(5, true);
                return;
            }
            if (Match.resultType == 3 && 0 != (Match.resultFlags & 0xC)) {
                Navigator.playMode(5, false);
            }
        }
    }

    private static final void updateResult() {
        // An interruption takes precedence over a normal end.
        if (Match.interrupted) {
            setState(64);
        } else if (Match.ended) {
            setState(62);
        }
        Match.update();
        Match.render();
    }

    private static final void initHelp() {
        frameLimit = 18;
        dirtyFlags |= 0xD0;
    }

    private static final void updateHelp() {
        if (Match.interrupted) {
            Match.render();
        } else {
            setState(-1);
        }
    }

    private static final void initDisclaimer() {
        GameCanvas.openResource("/0");
        // The font must be in place before the disclaimer is measured with stringWidth.
        GameCanvas.initCodeTable(footerData, 647, 127);
        activeScreen = new Animation(1, Match.sliceBytes(774, 508), null);
        activeScreen.setPage(0, Match.createPageImage(1282, 1057));
        activeScreen.pageData[0] = Match.sliceBytes(2339, 456);
        activeScreen.preparePage(0);
        GameCanvas.setFont(activeScreen, footerData);
        GameCanvas.releaseBuffers();
        statusText = null;
        GameCanvas.openResource("/disclaimer");
        if (resourceStream != null) {
            try {
                // The whole file is read in one read() sized by available() and decoded with the
                // platform default encoding.
                byte[] arrby = new byte[resourceStream.available()];
                resourceStream.read(arrby);
                statusText = new String(arrby);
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
        int n = 0;
        int n2 = 0;
        int n3 = statusText.length();
        for (int i = 0; i < n3; ++i) {
            // Removing a CR shifts the following LF to index i, so CRLF collapses to a single '|'.
            if (statusText.indexOf('\r', i) == i) {
                statusText = new StringBuffer().append(statusText.substring(0, i)).append(statusText.substring(i + 1, n3)).toString();
                n3 = statusText.length();
            }
            if (statusText.indexOf('\n', i) == i) {
                statusText = new StringBuffer().append(statusText.substring(0, i)).append('|').append(statusText.substring(i + 1, n3)).toString();
                n3 = statusText.length();
                n2 = i;
                continue;
            }
            // At each space or '|', the text from the line start up to the next space is measured.
            // If it exceeds 207 px, the previous break point is replaced by '|' and starts a new
            // line.
            if (statusText.charAt(i) != ' ' && statusText.charAt(i) != '|') continue;
            int n4 = statusText.indexOf(' ', n + 1);
            String string = statusText.substring(n2, n4);
            String string2 = null;
            if (GameCanvas.stringWidth(string) > 207) {
                n2 = n;
                statusText = new StringBuffer().append(statusText.substring(0, n2)).append('|').append(statusText.substring(n2 + 1, n3)).toString();
            }
            n = n4;
            i = n4;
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

    private static final void updateMessage() {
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
            GameCanvas.drawBanner(texts[102], 88 - (dragY >> 1));
        }
        GameCanvas.paintOverlays();
    }

    /**
     * -1 means go back: the top id is popped into nextState. Any other id becomes nextState after
     * screenHeight is pushed, so a later setState(-1) returns to it.
     */
    public static final void setState(int n) {
        if (n == -1) {
            nextState = GameCanvas.popState();
            return;
        }
        nextState = n;
        GameCanvas.pushState(screenHeight);
    }

    // state ids are packed 7 bits each into a long used as a stack
    private static final void pushState(int n) {
        seed = seed << 7 | (long)n;
    }

    /**
     * Popping an empty stack returns 0 and leaves seed at 0.
     */
    private static final int popState() {
        int n = (int)(seed & 0x7FL);
        seed >>>= 7;
        return n;
    }

    /**
     * Rebuilds the stack from scratch. 5 sits at the bottom; if keyInput has any bit of 0x17EB
     * set, 6 goes on top and pops first.
     */
    private static final void resetStateStack() {
        seed = 0L;
        GameCanvas.pushState(5);
        if ((keyInput & 0x17EB) != 0) {
            GameCanvas.pushState(6);
        }
    }

    /**
     * Paces frames by yielding until 1000/frameLimit ms have passed since lastFrameTime, then
     * stores the exit time as the next reference. With frameLimit 18 the step is 55 ms (integer
     * division). frameLimit 0 throws ArithmeticException.
     */
    public final void run() {
        ((Canvas)this).repaint();
        long l = lastFrameTime + (long)(1000 / frameLimit);
        do {
            Thread.yield();
        } while ((lastFrameTime = System.currentTimeMillis()) < l);
    }
}
