import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] rawBytes;
    private static int visibleRows;
    private static int defaultSelection;
    private static int messageY;
    private static final int[][] layoutTable;
    private static int auxCounter;
    private static final int[] valueTable;
    private static int listTopY;
    private static final String[] timeRecordNames;
    private static final String[] pointRecordNames;
    private static final int[] textIndexTable;
    private static final int[] offsetTable;
    private static final int limitValue;
    private static short[] shortTable;
    private static int[] intTable;
    public static final int[] charFlags;
    private static short[][] menuTables;
    private static final int[] frameIndices;
    private static int spareCounter;
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean activeFlag;
    private static String pendingText;
    private static Image backImage;
    private static Image frontImage;
    private static Image overlayImage;
    public static Image sharedImage;
    private static Image bodyImage;
    public static byte[] dataBuffer;
    private static RecordStore recordStore;
    private static int progressValue;
    private static short unlockedMask;
    private static byte frontValue;
    public static byte savedLevel;
    private static byte savedStage;
    public static String[] texts;
    public static BitmapFont smallFont;
    public static BitmapFont titleFont;
    public static final byte[] smallFontStyle;
    public static final byte[] titleFontStyle;
    public static int fontHeight;
    private static int spareIndex;
    private static int entryCount;
    private static int describedCount;
    private static short[] currentMenu;
    private static int contentY;
    private static int selectedIndex;
    private static long startTime;
    private static int previousState;
    public static int currentState;
    private static int returnState;
    private static int headerTextId;
    private static String descriptionText;
    public static short gameMode;
    private static int pageIndex;
    private static String[] nameList;
    public static int playerIndex;
    private static int memberOffset;
    public static int[][] slotData;
    private static int firstVisible;
    private static int lastVisible;
    private static int cursorColor;
    private static int chosenSlot;
    public static byte[] extraBytes;
    private static int[][] statTable;
    private static int menuResult;
    private static int highlightColor;
    private static int altHighlightColor;
    private static int timerTicks;
    private static int textBoxHeight;
    public static int rightSoftKey;
    public static int leftSoftKey;
    public static TeamMember[] members;
    private static int[] bonusTable2;
    private static int highlightRow;
    private static short paletteIndex;
    private static short savedPaletteIndex;
    private static int[] packedColors;
    private static String[] memberNames;
    private static char[] charMap;
    public static int repaintFlags;

    private static final void paintMainMenu() {
        beginFrame();
        updateMenu(true);

        // Any repaint bit other than bit 0 redraws the background, title and items. Bit 0 alone
        // only reaches the soft keys and overlays.
        if ((repaintFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTextRow(267, highlightColor);
            drawMenuItems();
        }

        drawSoftKeys(null);
        paintOverlays();
    }

    private static final void enterUnlockGallery() {
        leftSoftKey = -1;
        rightSoftKey = 3;
        pageIndex = 0;

        refreshPage();
    }

    private static final void paintUnlockGallery() {
        beginFrame();

        if (menuResult == 1) {
            setState(-1);
            return;
        }

        if (animateStep(16)) {
            refreshPage();
            return;
        }

        if (repaintFlags != 0) {
            fillBackground(0, 6715272);
            drawTextRow(141, highlightColor);
            drawPanel(1, 0, 16, 200, 0, false);
            drawText(texts[frameIndices[pageIndex]], 110, 22, 3);
            drawSelector(selectedIndex, 38, 174, 19);
            drawItemsBox(110, 32, 17);

            graphics.drawImage(bodyImage, 110, 86, 3);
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

                } else if ((unlockedMask & 1 << slot) != 0) {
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

        paintOverlays();
    }

    private static final void enterResetConfirm() {
        currentMenu = menuTables[16];
        setItemLevel(12, 60);
        textBoxHeight = textHeight(texts[330]) + 10;
        loadItems(-1);

        rightSoftKey = 3;
    }

    private static final void paintResetConfirm() {
        beginFrame();
        updateMenu(true);

        if ((repaintFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTextRow(123, highlightColor);
            drawMessage(texts[330], messageY);
        }

        drawSoftKeys(null);
        paintOverlays();
    }

    private static final void resetSaveData() {
        unlockedMask = 0;
        progressValue = 0;
        savedLevel = 0;
        savedStage = 0;

        // Only value 3 of this setting is reset; 0 to 2 survive a reset.
        if (charFlags[2] == 3) {
            charFlags[2] = 0;
        }

        charFlags[3] = 3;

        setItemLocked(86, true);
        setItemLocked(90, true);
        // Bit 0x10 of frontValue is cleared before settings are stored, as in enterRoundResult.
        frontValue &= -17;

        // Both record tables are rewritten with 25-byte defaults, the same length recordHighScore
        // packs. "fgc" is the time table and "fkc" the points table.
        saveRecord("fgc", loadCompressedTable(true), 25);
        saveRecord("fkc", loadCompressedTable(false), 25);

        clearSaves(true);
        storeSettings();

        // paintResetDone counts this down once per call, so the message stays for 28 calls (27
        // down to 0) before leaving.
        timerTicks = 27;

        popState();
    }

    private static final void paintResetDone() {
        if (repaintFlags != 0) {
            fillBackground(0, 6715272);
            drawItemsBox(0, 88, 6);
            drawWrappedText(texts[97], '|', 110, 88, 3, -1);
        }

        if (timerTicks == 0) {
            setState(-1);
        } else {
            timerTicks--;
        }
    }

    private static final void enterSettingMenu() {
        currentMenu = menuTables[0];
        loadItems(defaultSelection);

        int setting = charFlags[4];
        headerTextId = setting;
        selectedIndex = setting;

        // If the stored choice lies past the visible window, the window scrolls so the choice is
        // the last visible row.
        if (setting >= lastVisible) {
            firstVisible = selectedIndex - visibleRows + 1;
            lastVisible = selectedIndex + 1;
        }

        rightSoftKey = 3;
    }

    private static final void paintSettingMenu() {
        beginFrame();
        updateMenu(true);

        if ((repaintFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTextRow(239, highlightColor);
            drawMenuItems();
        }

        drawSoftKeys(null);
        paintOverlays();
    }

    private static final void enterHelpMenu() {
        currentMenu = menuTables[43];

        setItemStatus(49, (byte) 16, 41);
        loadItems(defaultSelection);

        // Only the first describedCount items have a description; its text id is every second
        // entry of textIndexTable from 16.
        if (selectedIndex < describedCount) {
            descriptionText = texts[textIndexTable[16 + (selectedIndex << 1)]];
            textBoxHeight = textHeight(descriptionText) + 10;
        }

        rightSoftKey = 3;
    }

    private static final void paintHelpMenu() {
        beginFrame();
        updateMenu(true);

        // When the selection changes, the description and its box height are reloaded. Flag 32
        // forces a full redraw because the box size may have changed.
        if ((keyStates[4] & 0x8203) != 0 && selectedIndex < describedCount) {
            descriptionText = texts[textIndexTable[16 + (selectedIndex << 1)]];
            textBoxHeight = textHeight(descriptionText) + 10;
            repaintFlags |= 32;
        }

        if ((repaintFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTextRow(10, highlightColor);
            drawMenuItems();

            if (selectedIndex < describedCount) {
                graphics.setColor(7829367);
                graphics.fillRect(0, 130, 220, textBoxHeight);
                drawHighlightBand(130, 130 + textBoxHeight, (byte) 0);

                drawWrappedText(descriptionText, '|', 110, 130 + (textBoxHeight >> 1), 3, -1);
            }
        }

        drawSoftKeys(null);
        paintOverlays();
    }

    private static final void enterMemberSelect() {
        if (Match.mode != -1) {
            if (gameMode == 32) {
                selectedIndex = Match.selectedSlot;
            } else {
                selectedIndex = Match.activeMember.listIndex;
            }

            loadMembers(true);

        } else {
            selectedIndex = 0;
            sortItems();
        }

        leftSoftKey = 299;
        rightSoftKey = 3;
        firstVisible = 0;
        lastVisible = 6;
        cursorColor = 14483473;
    }

    private static final void paintMemberSelect() {
        beginFrame();

        if ((keyStates[4] & 0x40) != 0) {
            if (Match.mode == -1) {
                releaseMembers();
            }

            setState(-1);
            return;
        }

        if ((keyStates[4] & 0x1030) != 0) {
            if (gameMode == 32) {
                cursorColor = 8960972;

                if (Match.mode == -1) {
                    // Indexes 11 and up are bench entries. Index 11 replaces slot 0, and any
                    // higher index replaces slot 10.
                    if (selectedIndex >= 11) {
                        if (selectedIndex == 11) {
                            chosenSlot = 0;
                        } else {
                            chosenSlot = 10;
                        }

                        swapMembers(chosenSlot, selectedIndex);
                        Match.selectedSlot = chosenSlot;
                    } else {
                        Match.selectedSlot = selectedIndex;
                    }

                    setState(13);
                } else {
                    if (selectedIndex >= 11) {
                        if (selectedIndex == 11) {
                            chosenSlot = 0;
                        } else {
                            chosenSlot = 10;
                        }

                        // memberOffset selects this player's block within members.
                        TeamMember member = members[chosenSlot + memberOffset];
                        member.linkedMember = members[selectedIndex + memberOffset];

                        Match.setSubstitute(member);
                        Match.selectedSlot = chosenSlot;
                    } else {
                        Match.selectedSlot = selectedIndex;
                    }

                    // Only the newly selected lineup member is left active.
                    Match.activeMember.inactive = true;
                    Match.lineupChanged = true;
                    Match.activeMember = Match.lineup[Match.selectedSlot];
                    Match.activeMember.inactive = false;

                    setState(-1);
                }
            } else {
                // Slot 0, bench entries and inactive members cannot be chosen here, and choosing
                // the current member makes no change.
                if (selectedIndex != 0 && selectedIndex < 11 && !members[selectedIndex + memberOffset].inactive) {
                    cursorColor = 8960972;

                    if (selectedIndex != Match.activeMember.slotIndex) {
                        if (Match.mode == 10) {
                            Match.applySubstitution(members[selectedIndex + memberOffset]);
                        } else if (Match.mode == 6) {
                            Match.applyExchange(members[selectedIndex + memberOffset]);
                        } else if (Match.mode == 14) {
                            Match.applyRotation(members[selectedIndex + memberOffset]);
                        }

                        Match.refresh(true);
                    }

                    setState(-1);
                }
            }
        }

        updateScroll();

        // The left soft key appears only on rows that can be chosen in this mode.
        if (gameMode != 32) {
            if (selectedIndex != 0 && selectedIndex < 11) {
                leftSoftKey = 299;
            } else {
                leftSoftKey = -1;
            }
        }

        if (repaintFlags != 0) {
            fillBackground(0, 6715272);
            drawTextRow(337, altHighlightColor);
        }

        drawItemList((byte) 1);
        drawWheel(playerIndex, 40, 51, 1 << selectedIndex, false);
        paintOverlays();
    }

    private static final void enterRoundResult() {
        loadMembers(true);

        leftSoftKey = 299;
        rightSoftKey = -1;

        Match.finish();
        highlightRow = -1;

        frontValue &= -17;
        saveSettings();
    }

    private static final void paintRoundResult() {
        beginFrame();

        if (menuResult == 0) {
            if (Match.round >= Match.roundCount - 1) {
                resetGame(true);
                loadBonusTable(false);

                setState(73);

                // bonusTable2[14] is the value of the fifth, lowest-placed entry in the points
                // table. A total above it earns a place, so 57 is pushed after the saved return
                // state. The table is only needed for this comparison and is released at once.
                if (Match.totalScore > bonusTable2[14]) {
                    pushState(returnState);
                    pushState(57);

                    returnState = 71;
                }

                bonusTable2 = null;
            } else {
                setState(-1);
            }
        }

        if (repaintFlags != 0) {
            fillBackground(0, 6715272);
            drawTextRow(17, highlightColor);

            int boxHeight = 12 + fontHeight * 3;
            drawPanel(1, 0, 14, 195, 0, false);
            drawText(texts[152], 10, 20, 6);

            drawText(Integer.toString(Match.round + 1) + '/' + Integer.toString(Match.roundCount), 125, 20, 10);

            graphics.setColor(7829367);
            graphics.fillRect(0, 31, 220, boxHeight);
            drawHighlightBand(31, boxHeight + 31, (byte) 0);
            drawText(texts[23], 10, 33, 20);
            // The shift drops the low 8 bits, so a distance of 2560 shows as 10.
            drawText(Integer.toString(Match.distance >> 8) + texts[25], 70, 33, 20);
            drawText(Integer.toString(Match.distanceScore), 150, 33, 24);

            int y = 33 + fontHeight + 4;

            drawText(texts[15], 10, y, 20);
            // Angle units map 64 to 0 degrees and 0 to 90 degrees; an angle of 32 shows 45.
            drawText(Integer.toString(90 - Match.angle * 90 / 64) + '\u00B0', 70, y, 20);
            drawText(Integer.toString(Match.angleScore), 150, y, 24);

            y += fontHeight + 4;
            drawText(texts[45], 10, y, 20);
            drawText(Match.resultText(), 70, y, 20);
            drawText(Integer.toString(Match.timeScore), 150, y, 24);

            y = boxHeight + 36;

            drawPanel(0, 220, y, 195, 0, true);
            drawText(texts[32], 40, y + 6, 6);
            drawText(Integer.toString(Match.baseScore), 150, y + 6, 10);
            drawText(' ' + texts[27], 150, y + 6, 6);

            y += 17;
            boxHeight = 19 + (fontHeight << 2);

            graphics.setColor(7829367);
            graphics.fillRect(0, y, 220, boxHeight);
            drawHighlightBand(y, y + boxHeight, (byte) 0);

            y += 4;
            drawText(texts[35], 10, y, 20);
            drawText('#' + Integer.toString(Match.position), 70, y, 20);
            drawText("/ " + Integer.toString(Match.position), 110, y, 20);
            drawText(Integer.toString(Match.positionScore), 150, y, 24);

            y += 4 + fontHeight;

            String multiplierText, difficultyMultiplier;
            int firstLabelId;
            int secondLabelId;

            // Flags [3] and [2] of the round's conditions pick the labels and the shown
            // multiplier: both 1 gives 1.0, only [3] gives 0.7, only [2] gives 0.5, neither gives
            // 0.3.
            if (Match.roundConditions[Match.round][3] == 1 && Match.roundConditions[Match.round][2] == 1) {
                firstLabelId = 38;
                secondLabelId = 38;
                multiplierText = "x 1.0";
            } else if (Match.roundConditions[Match.round][3] == 1 && Match.roundConditions[Match.round][2] == 0) {
                firstLabelId = 38;
                secondLabelId = 39;
                multiplierText = "x 0.7";
            } else if (Match.roundConditions[Match.round][3] == 0 && Match.roundConditions[Match.round][2] == 1) {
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
            drawText(Integer.toString(Match.conditionScore), 150, y, 24);

            y += fontHeight + 4 >> 1;

            drawText(texts[36], 10, y, 20);
            drawText(texts[secondLabelId], 70, y, 20);

            y += 4 + fontHeight;
            // Only values 0 to 2 have their own multiplier; any other value shows 1.4. texts[19 +
            // charFlags[2]] must still be a valid label for it.
            switch (charFlags[2]) {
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
            drawText(texts[19 + charFlags[2]], 70, y, 20);
            drawText(difficultyMultiplier, 110, y, 20);
            drawText(Integer.toString(Match.difficultyScore), 150, y, 24);

            y += fontHeight + 9;
            drawPanel(0, 220, y, 195, 0, true);
            drawText(texts[33], 40, y + 6, 6);
            drawText(Integer.toString(Match.difficultyScore), 150, y + 6, 10);
            drawText(' ' + texts[27], 150, y + 6, 6);

            y += 14;
            drawPanel(1, 220, y, 195, 0, true);

            y += 6;
            drawText(texts[34], 40, y, 6);
            drawText(Integer.toString(Match.totalScore), 150, y, 10);
            drawText(' ' + texts[27], 150, y, 6);
        }

        paintOverlays();
    }

    private static final void enterMatchEnd() {
        resetGame(true);

        leftSoftKey = 299;
        rightSoftKey = -1;
        highlightRow = -1;
    }

    private static final void paintMatchEnd() {
        beginFrame();

        if (menuResult == 0) {
            if (Match.results[playerIndex] == 0) {
                setState(72);
            } else {
                setState(74);
                loadBonusTable(true);

                // In the time table, a place is earned by beating the fifth entry with a smaller
                // time.
                if (Match.bestTime < bonusTable2[14]) {
                    pushState(returnState);
                    pushState(57);

                    returnState = 71;
                }

                bonusTable2 = null;
            }
        }

        if (repaintFlags != 0) {
            fillBackground(0, 6715272);
            drawItemsBox(0, 88, 6);
            drawTextRow(154, highlightColor);

            if (Match.results[playerIndex] == 0) {
                setFont(titleFont, titleFontStyle);
                drawText(texts[13], 110, 83, 33);
                setFont(smallFont, smallFontStyle);
                drawWrappedText(texts[11], '|', 110, 87, 17, -1);
            } else {
                setFont(titleFont, titleFontStyle);
                drawText(texts[435], 110, 83, 33);
                setFont(smallFont, smallFontStyle);
                drawText(Match.resultText(), 110, 87, 17);
            }
        }

        paintOverlays();
    }

    private static final void recordHighScore() {
        int score;

        if (gameMode == 64) {
            loadBonusTable(true);
            score = Match.bestTime;
        } else {
            loadBonusTable(false);
            score = Match.totalScore;
        }

        // entries are (name id, member id, value); shift lower entries down to make room
        int pos;
        // The table holds five entries of three ints, best first. Starting at pos 9 drops the
        // fifth entry (index 12) by copying the fourth over it. When the loop ends without a
        // break, pos is -3 and the new entry lands at index 0. Time tables (gameMode 64) stop
        // where the new value is greater, so they stay ascending. Point tables (32) stop where it
        // is smaller, so they stay descending. Any other gameMode never breaks and always inserts
        // at the top.
        for (pos = 9; pos >= 0; pos -= 3) {
            int existing = bonusTable2[pos + 2];

            if (gameMode == 64 && score > existing || gameMode == 32 && score < existing) {
                break;
            }

            bonusTable2[pos + 3] = bonusTable2[pos];
            bonusTable2[pos + 3 + 1] = bonusTable2[pos + 1];
            bonusTable2[pos + 3 + 2] = existing;
        }

        // Name id 5 marks the player's own entry; paintRecordTable shows it with texts[46] instead
        // of a stored name.
        bonusTable2[pos + 3] = 5;
        bonusTable2[pos + 3 + 1] = slotData[playerIndex][0];
        bonusTable2[pos + 3 + 2] = score;

        // Rows run 0 to 4: pos stays at -3 when the new value beats every entry, giving row 0, and
        // a stop at pos 9 gives row 4.
        highlightRow = (pos + 3) / 3;
        byte[] data = new byte[25];

        // each entry packs into 5 bytes: one byte, then two 16-bit values high byte first
        int offset = 0;
        int index = 0;
        while (index < 15) {
            data[offset] = (byte) bonusTable2[index++];
            data[offset + 1] = (byte) (bonusTable2[index] >> 8);
            data[offset + 2] = (byte) bonusTable2[index++];
            data[offset + 3] = (byte) (bonusTable2[index] >> 8);
            data[offset + 4] = (byte) bonusTable2[index++];
            offset += 5;
        }

        if (gameMode == 64) {
            saveRecord("fgc", data, 25);
            headerTextId = 154;
        } else {
            saveRecord("fkc", data, 25);
            headerTextId = 28;
        }

        bonusTable2 = null;

        leftSoftKey = 299;
        rightSoftKey = -1;
    }

    private static final void paintNewRecord() {
        beginFrame();

        if (menuResult == 0) {
            setState(-1);
        }

        if (repaintFlags != 0) {
            fillBackground(0, 6715272);
            drawTextRow(headerTextId, highlightColor);
            drawItemsBox(0, 88, 6);

            setFont(titleFont, titleFontStyle);
            drawText(texts[81], 110, 83, 33);
            setFont(smallFont, smallFontStyle);

            String s1 = texts[26] + '|';
            String s2;
            if (gameMode == 64) {
                s2 = s1 + Match.resultText();
            } else {
                s2 = s1 + Integer.toString(Match.totalScore) + ' ' + texts[27];
            }

            drawWrappedText(s2, '|', 110, 87, 17, -1);
        }

        paintOverlays();
    }

    private static final void enterRecordsMenu() {
        currentMenu = menuTables[44];

        if (gameMode == 32) {
            setItemLevel(73, 13);
            currentMenu[2] = 89;
            headerTextId = 152;
        } else {
            setItemLevel(73, 44);
            currentMenu[2] = 90;
            headerTextId = 154;
        }

        loadItems(defaultSelection);
        rightSoftKey = -1;
    }

    private static final void paintRecordsMenu() {
        beginFrame();
        updateMenu(true);

        if ((repaintFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTextRow(headerTextId, highlightColor);
        }

        drawSoftKeys(null);
        paintOverlays();
    }

    private static final void enterRecordTable() {
        if (currentState == 74) {
            headerTextId = 154;
            loadBonusTable(true);
        } else {
            headerTextId = 30;
            loadBonusTable(false);
        }

        // From states 58 and 72 no row is highlighted. Otherwise highlightRow keeps the row set by
        // recordHighScore.
        if (previousState != 58 && previousState != 72) {
            leftSoftKey = 299;
            rightSoftKey = -1;
        } else {
            highlightRow = -1;
            leftSoftKey = -1;
            rightSoftKey = 3;
        }

        openResource("/o");
        loadBlock(0, 23292);
        closeStream();
    }

    private static final void paintRecordTable() {
        beginFrame();

        if (menuResult == 0) {
            setState(72);
            return;
        }

        if (menuResult == 1) {
            setState(-1);
            return;
        }

        if (repaintFlags != 0) {
            fillBackground(0, 6715272);
            drawTextRow(headerTextId, highlightColor);

            int rowY = listTopY;
            drawDivider(rowY - 3);

            for (int row = 0; row < 5; row++) {
                int base = row * 3;
                int nameId;
                String name;

                // Member ids index the block that enterRecordTable loads from "/o" into
                // dataBuffer. That load must come before this paint.
                if ((nameId = bonusTable2[base]) == 5) {
                    name = texts[46];
                } else if (currentState == 74) {
                    name = timeRecordNames[nameId];
                } else {
                    name = pointRecordNames[nameId];
                }

                String valueText;
                if (currentState == 74) {
                    valueText = Match.formatTime(bonusTable2[base + 2]);
                } else {
                    valueText = Integer.toString(bonusTable2[base + 2]) + ' ' + texts[27];
                }

                int rowColor;
                int textColor;

                if (row == highlightRow) {
                    rowColor = 12312029;
                    textColor = 6723993;
                } else {
                    rowColor = 7829367;
                    textColor = 13421772;
                }

                rowY = drawRow(rowY, row + 1, dataBuffer[bonusTable2[base + 1]] & 0xff, name, valueText, rowColor, textColor);
            }

            drawDivider(rowY - 1);
        }

        paintOverlays();
    }

    private static final void enterModeIntro() {
        currentMenu = menuTables[16];

        if (gameMode == 32) {
            setItemLevel(12, 13);
        } else {
            setItemLevel(12, 44);
        }

        textBoxHeight = textHeight(texts[42]) + 10;
        loadItems(-1);
        // + binds tighter than >>, so the content moves down by half of the message box plus 8.
        // paintModeIntro draws the message back above it at contentY - textBoxHeight - 8.
        contentY += textBoxHeight + 8 >> 1;

        rightSoftKey = 3;
    }

    private static final void paintModeIntro() {
        beginFrame();
        updateMenu(true);

        if ((repaintFlags & ~1) != 0) {
            Match.drawBackground();

            drawHeaderRow(43);
            drawMessage(texts[42], contentY - textBoxHeight - 8);
        }

        drawSoftKeys(null);
        paintOverlays();
    }

    private static final void enterTeamMenu() {
        // A zero startTime resets the state stack before the menu opens.
        if (startTime == 0L) {
            resetStateStack();
        }

        chosenSlot = 0;

        members = null;
        nameList = null;

        // Bit 0x20 of frontValue selects menu 52. Without it, the colour and name buffers are
        // allocated fresh for 16 members.
        if ((frontValue & 0x20) != 0) {
            currentMenu = menuTables[52];
        } else {
            entryCount = 0;

            packedColors = new int[16];
            memberNames = new String[16];

            currentMenu = menuTables[51];
        }

        loadItems(defaultSelection);
        rightSoftKey = 3;
    }

    private static final void paintTeamMenu() {
        beginFrame();
        updateMenu(true);

        if (menuResult == 0 && currentMenu[selectedIndex] != 95) {
            openResource("/m");

            if (currentMenu[selectedIndex] == 93) {
                if (selectedIndex == 3) {
                    paletteIndex = 540;
                } else {
                    loadBlock(2107, 219);

                    // 16 RGB colours, 3 bytes each, per preset
                    int offset = 75 + selectedIndex * 48;
                    for (int c = 0; c < 16; c++) {
                        packedColors[c] = (dataBuffer[offset++] & 0xff) << 16 | (dataBuffer[offset++] & 0xff) << 8 | dataBuffer[offset++] & 0xff;
                    }

                    paletteIndex = 0;
                }
            }

            // 56 bytes become single chars, one per byte value 0 to 255.
            loadBlock(2326, 56);
            charMap = new char[56];

            for (int c = 0; c < 56; c++) {
                charMap[c] = (char) (dataBuffer[c] & 0xff);
            }

            releaseBuffers();

            // The palette chosen here is saved so that confirming in paintMemberEdit restores it.
            savedPaletteIndex = paletteIndex;
            applyPalette(false);

            statTable[0] = updatePlayerStats(0);
        }

        if ((repaintFlags & ~1) != 0) {
            fillBackground(0, 6715272);

            if ((frontValue & 0x20) != 0) {
                drawTextRow(155, highlightColor);
            } else {
                drawTextRow(321, highlightColor);
            }
        }

        drawSoftKeys(null);
        paintOverlays();
    }

    /**
     * This keeps a six-row window with the chosen slot fourth, clamped to the 16 members. Slot 2
     * gives rows 0 to 6. Slot 14 would give 11 to 17, so it is clamped to 10 to 16.
     */
    private static final void enterMemberEdit() {
        selectedIndex = chosenSlot;
        firstVisible = selectedIndex - 3;
        lastVisible = firstVisible + 6;

        if (firstVisible < 0) {
            firstVisible = 0;
            lastVisible = 6;
        } else if (lastVisible > 16) {
            lastVisible = 16;
            firstVisible = 10;
        }

        cursorColor = 14483473;
        leftSoftKey = 299;
        rightSoftKey = 3;
    }

    private static final void paintMemberEdit() {
        beginFrame();

        if ((keyStates[4] & 0x40) != 0) {
            setState(-1);

        } else if ((keyStates[4] & 0x20) != 0) {
            paletteIndex = savedPaletteIndex;

            // pack six 4-bit attributes per member
            for (int member = 0; member < 16; member++) {
                byte[] attributes = members[memberOffset + member].attributes;
                int packed = 0;

                for (int a = 0; a < 6; a++) {
                    // Each attribute is masked to 4 bits and stored at bit 4a. Attributes
                    // {1,2,3,4,5,6} pack to 0x654321. packedColors is reused here to hold these
                    // packed values rather than colours.
                    packed |= (attributes[a] & 0xf) << (a << 2);
                }

                packedColors[member] = packed;

                memberNames[member] = members[memberOffset + member].name;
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
                    total += members[memberOffset + member].attributes[a];
                }

                int level = 0;
                // offset is not reset between attributes, so attribute a reads threshold bytes 15a
                // to 15a+14 (75 bytes for all five). level ranges 0 to 15, so it fits the 4 bits
                // given to it. A total that reaches 7 thresholds gets level 7.
                int end = offset + 15;
                for (; end != offset; offset++) {
                    if ((dataBuffer[offset] & 0xff) <= total) {
                        level++;
                    }
                }

                ratings |= level << (a << 2);
            }

            slotData[playerIndex][3] = ratings;

            releaseBuffers();

            saveProgress();
            setState(-1);

            // This runs after setState(-1), and returnState is only replaced once its old value
            // has been pushed.
            pushState(returnState);
            returnState = 57;

        } else if ((keyStates[4] & 0x1010) != 0) {
            chosenSlot = selectedIndex;
            setState(80);

        } else {
            updateScroll();
        }

        if (repaintFlags != 0) {
            fillBackground(0, 6715272);
            drawTextRow(155, altHighlightColor);
        }

        drawItemList((byte) 4);
        drawWheel(playerIndex, 40, 51, 1 << selectedIndex, false);
        paintOverlays();
    }

}
