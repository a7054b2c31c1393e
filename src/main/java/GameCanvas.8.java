import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] byteTable;
    private static int scrollOffset;
    private static int menuStripY;
    private static final int[][] intMatrix;
    private static final int[] intTable;
    private static int auxValue;
    private static final String[] stringTable;
    private static final String[] labelTable;
    private static final int[] itemIndex;
    private static final int[] itemLabels;
    private static final int[] transId;
    private static final int ITEM_COUNT;
    private static int optionsLetterSpacing;
    private static short[] shortTable;
    private static int[] intBuffer;
    private static short[][] animBlocks;
    public static final int[] keyState;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String resName;
    private static byte demoId;
    private static Image bannerImage;
    private static Image[] iconImages;
    private static Image spareImage;
    private static Image arrowImage2;
    public static Image iconImage;
    public static Image[] tileImages;
    public static byte[] resBuf;
    public static byte[] resBuf2;
    private static int[] offsets;
    private static final int[] controlMap;
    private static int[] listItemColors;
    public static String[] texts;
    private static String[] legendData;
    private static String[] enemyData;
    public static Scene activeScreen;
    private static int menuItemCount;
    private static short[] activeScript;
    private static int listTop;
    private static int selIdx;
    private static long rndSeed;
    private static int animCounter;
    public static int screenHeight;
    private static int animFrame;
    private static String statusText;
    public static short keyInput;
    private static int pageIndex;
    private static String[] entryNames;
    private static int[] entryData;
    private static int activePlayer;
    public static int currentTeam;
    public static int otherSlot;
    private static int[] slotIds;
    private static int[] rightPlayers;
    public static int[][] slotData;
    private static int pageTotal;
    private static int gridCount;
    private static int gridLeft;
    private static int gridMask;
    private static int gridCols;
    private static int[] cursorDigits;
    private static int ballSpeed;
    private static int firstVisible;
    private static int lastVisible;
    private static int auxIndex;
    private static int auxCount;
    private static int actionState;
    private static int textRowOffset;
    private static int auxOffset;
    private static int auxLimit;
    private static int titleTextId;
    private static int scroll2;
    public static int nextScreen;
    public static int hintIndex;
    public static PlayerInfo[] players;
    private static int auxState;
    private static int auxFlags;
    private static int auxTimer;
    private static int auxStep;
    public static int repaintFlags;

    // Prepares the menu list screen so its items can be shown.
    private static final void initListMenu() {
        listItemColors = new int[7];
        if (screenHeight == 21) {
            // itemIndex and itemLabels hold two ints per item: even slot is the text id passed to
            // layoutMenuItem, odd slot is the row count kept in animFrame. For example, selIdx 2
            // reads entries 4 and 5.
            animFrame = itemIndex[(selIdx << 1) + 1];
            layoutMenuItem(0, itemIndex[selIdx << 1], 25, 82, animFrame, true);
            titleTextId = 233;
        } else {
            animFrame = itemLabels[(selIdx << 1) + 1];
            layoutMenuItem(0, itemLabels[selIdx << 1], 25, 82, animFrame, true);
            // The title comes from texts[titleTextId + selIdx], so each item's title sits at
            // consecutive text ids from 144, or from 233 in the branch above.
            titleTextId = 144;
        }
        hintIndex = -1;
        nextScreen = 3;
    }

    // Draws the menu list and moves to another menu item when pressed.
    private static final void paintListMenu() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else if ((keyState[4] & 0x280c) != 0) {
            // Keys in 0x2008 step forward and wrap to 0 past the last item. The remaining bits of
            // 0x280c step back and wrap to menuItemCount - 1.
            if ((keyState[4] & 0x2008) != 0) {
                selIdx = (selIdx + 1) % menuItemCount;
            } else if (--selIdx < 0) {
                selIdx = menuItemCount - 1;
            }
            // The same table choice as in initListMenu must be made here, or a different item
            // layout is shown after moving.
            if (screenHeight == 21) {
                animFrame = itemIndex[(selIdx << 1) + 1];
                layoutMenuItem(0, itemIndex[selIdx << 1], 25, 82, animFrame, true);
            } else {
                animFrame = itemLabels[(selIdx << 1) + 1];
                layoutMenuItem(0, itemLabels[selIdx << 1], 25, 82, animFrame, true);
            }
        } else {
            updateMenuScroll(0);
        }
        if (repaintFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawButton(1, 0, 5, 200, 0, false);
            drawText(texts[titleTextId + selIdx], 110, 11, 3);
            drawSelector(selIdx, 52, 160, 8);
        }
        graphics.setColor(7829367);
        graphics.fillRect(0, 25, 220, scroll2);
        // With more than one row, each row is drawn from consecutive texts starting at
        // listItemColors[0]. Otherwise layoutMenuEntry draws the single entry.
        if (animFrame > 1) {
            int letterCode = listItemColors[0];
            int letterHeight = listItemColors[2];
            for (int row = 0; row < animFrame; row++) {
                // The x position is reset on every row, because the icon cases below move only
                // that row's text to x 25.
                int nameHeight = listItemColors[1];
                switch (letterCode + row) {
                case 227:
                case 228:
                case 229:
                    graphics.setClip(0, listItemColors[5], 220, listItemColors[6]);
                    // The 8x5 clip shows one slice of cursorIcon, and shifting the image up by row
                    // * 5 selects the slice for this row. Row 2 draws the image 10 px higher.
                    graphics.clipRect(nameHeight, letterHeight, 8, 5);
                    graphics.drawImage(Animation.cursorIcon, nameHeight, letterHeight - row * 5, 20);
                    nameHeight = 25;
                    break;
                case 232:
                    graphics.setClip(0, listItemColors[5], 220, listItemColors[6]);
                    Animation.drawFrame(nameHeight + 2, letterHeight + 2, 0);
                    nameHeight = 25;
                    break;
                case 231:
                    graphics.setClip(0, listItemColors[5], 220, listItemColors[6]);
                    Animation.drawIcon(nameHeight + 2, letterHeight + 2);
                    nameHeight = 25;
                    break;
                default:
                    break;
                }
                drawWrappedText(texts[letterCode + row], '|', nameHeight, letterHeight, listItemColors[3], 0);
                // The next row starts 8 px below the bottom of this row's wrapped text.
                letterHeight += 8 + textHeight(texts[letterCode + row]);
            }
        } else {
            layoutMenuEntry(0);
        }
        drawHighlightBand(25, 25 + scroll2, (byte) 1);
        paintOverlays();
    }

    // Resets the info screen to its first page.
    private static final void resetMenuState() {
        pageIndex = 0;
        selIdx = 0;
        hintIndex = -1;
        nextScreen = 3;
        setVisibleRange(0);
    }

    // Shows the about and info pages.
    private static final void updateInfoScreen() {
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
                    setVisibleRangeDown(ITEM_COUNT);
                    break;
                }
                // Page 1 scrolls by two pairs at a time. Forward scrolling stops at 16, so
                // firstVisible stays even between 0 and 16.
                firstVisible -= 2;
                break;
            default:
                pageIndex = 1;
                firstVisible = 17;
                firstVisible = 16;
                break;
            }
        } else if ((keyState[4] & 0x2008) != 0) {
            switch (pageIndex) {
            case 0:
                if (lastVisible >= ITEM_COUNT) {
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
        if (repaintFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(0, textRowOffset);
            drawButton(1, 0, 13, 195, 0, false);
            drawSelector(0, 62, 150, 16);
            graphics.setColor(7829367);
            int spaceColor = 29;
            switch (pageIndex) {
            case 0:
                drawText(texts[236], 110, 19, 3);
                for (int entry = firstVisible; entry < lastVisible; entry++) {
                    String prefix = "";
                    String content;
                    int type;
                    // Entry 0 shows the MIDlet-Name attribute. The version line is added only when
                    // transId holds 430 for the entry.
                    if (entry == 0) {
                        content = midlet.getAppProperty("MIDlet-Name");
                    } else if ((type = transId[entry << 1]) == 430) {
                        content = prefix + texts[type] + ' ' + midlet.getAppProperty("MIDlet-Version");
                        String build = midlet.getAppProperty("MIDlet-Build");
                        // MIDlet-Build is optional, and getAppProperty returns null when it is
                        // absent, so the suffix is added only if it is present.
                        if (build != null) {
                            content = content + " - " + texts[9] + ' ' + build;
                        }
                    } else {
                        content = enemyData[type];
                    }
                    // Each row is the text height plus 10 px of padding. The text is centred at
                    // half that height, and spaceColor carries the running y for the next row.
                    scroll2 = textHeight(content) + 10;
                    graphics.fillRect(0, spaceColor, 220, scroll2);
                    drawWrappedText(content, '|', 8, spaceColor + (scroll2 >> 1), 6, -1);
                    spaceColor += scroll2;
                }
                break;
            case 1: {
                drawText(texts[88], 110, 19, 3);
                int limit = 2;
                // Odd entries are legend lines and even entries are headings from enemyData[44 +
                // n]. limit stops at the third heading, so at most two heading and legend pairs
                // show. With firstVisible 16, entries 32 to 35 are drawn.
                for (int entry = firstVisible << 1; entry < 36; entry++) {
                    String content;
                    if ((entry & 1) != 0) {
                        content = legendData[entry >> 1];
                    } else {
                        if (limit-- <= 0) {
                            break;
                        }
                        content = enemyData[44 + (entry >> 1)];
                    }
                    scroll2 = textHeight(content) + 8;
                    if ((entry & 1) != 0) {
                        // Legend rows get 8 px more height than heading rows.
                        graphics.fillRect(0, spaceColor, 220, scroll2 + 8);
                        drawWrappedText(content, '|', 110, spaceColor + (scroll2 >> 1), 3, -1);
                        spaceColor += scroll2 + 8;
                    } else {
                        graphics.fillRect(0, spaceColor, 220, scroll2);
                        drawWrappedText(content, '|', 8, spaceColor + (scroll2 >> 1), 6, -1);
                        spaceColor += scroll2;
                    }
                }
                break;
            }
            default:
                drawText(texts[88], 110, 19, 3);
                scroll2 = textHeight(texts[100]) + 32;
                graphics.fillRect(0, 29, 220, scroll2);
                drawWrappedText(texts[100], '|', 110, 29 + (scroll2 >> 1), 3, -1);
                spaceColor = 29 + scroll2;
                break;
            }
            // The band spans from the first row down to wherever the last row ended.
            drawHighlightBand(29, spaceColor, (byte) 1);
        }
        paintOverlays();
    }

    // Prepares the prompt screen and chooses its soft key labels.
    private static final void initPromptScreen() {
        menuItemCount = 0;
        listItemColors = new int[7];
        int dialogTop;
        if (screenHeight == 25) {
            dialogTop = 163;
            hintIndex = -1;
            nextScreen = 3;
        } else if ((rndSeed & 0x7fL) == animCounter) {
            dialogTop = 161;
            hintIndex = -1;
            nextScreen = 3;
        } else {
            hintIndex = 299;
            // Without a resource name there is nothing to open, so the confirm key gets no target
            // screen.
            if (resName == null) {
                dialogTop = 161;
                nextScreen = -1;
            } else {
                dialogTop = 159;
                if (animCounter == 26) {
                    nextScreen = 124;
                } else {
                    nextScreen = 345;
                }
            }
        }
        layoutMenuItem(0, dialogTop, optionsLetterSpacing, 130, 0, true);
    }

    // Shows the prompt screen and opens its link when confirmed.
    private static final void updateLinkScreen() {
        updateActionState();
        if (actionState == -1) {
            updateMenuScroll(0);
        } else if (resName != null && actionState == 0) {
            // Any failure from platformRequest is swallowed, so the screen moves to state 65
            // whether or not the request was accepted.
            try {
                midlet.platformRequest(resName);
            } catch (Throwable caughtThrowable) {
            }
            setState(65);
        } else {
            setState(-1);
        }
        if (repaintFlags != 0) {
            drawGradientBackground(0, 6715272);
            if (screenHeight == 25) {
                drawTextRow(162, textRowOffset);
            } else {
                drawTextRow(160, textRowOffset);
            }
            graphics.setColor(7829367);
            graphics.fillRect(0, optionsLetterSpacing, 220, scroll2);
            layoutMenuEntry(0);
            drawHighlightBand(optionsLetterSpacing, optionsLetterSpacing + scroll2, (byte) 1);
        }
        paintOverlays();
    }

    // Prepares the title screen text.
    private static final void initTitleScreen() {
        activeScript = animBlocks[16];
        int titleIndex;
        if (screenHeight == 26) {
            prepareBackdrop(12, 65);
            titleTextId = 124;
            if (keyInput == 32) {
                titleIndex = 24;
            } else {
                titleIndex = 125;
            }
        } else {
            prepareBackdrop(12, 5);
            titleTextId = 268;
            if (keyInput == 32) {
                titleIndex = 29;
            } else {
                titleIndex = 334;
            }
        }
        // texts[titleIndex] is split on '*'. Given "A*B*C": keyInput 32 shows it unchanged, the
        // branch at 388 gives "A B", the one at 390 gives "A B C", and the last gives "A". The
        // last branch needs at least one '*', because indexOf returns -1 and substring then
        // throws.
        if (keyInput == 32) {
            statusText = texts[titleIndex];
        } else if (keyInput != 0 && (keyInput & 0x94) == 0 && !demoMode) {
            if ((keyInput & 0x100b) != 0) {
                statusText = texts[titleIndex].substring(0, texts[titleIndex].lastIndexOf('*')).replace('*', ' ');
            } else {
                statusText = texts[titleIndex].replace('*', ' ');
            }
        } else {
            statusText = texts[titleIndex].substring(0, texts[titleIndex].indexOf('*'));
        }
        scroll2 = textHeight(statusText) + 10;
        if (animCounter != 62) {
            layoutBanner(scrollOffset + scroll2 + 8);
        } else {
            layoutBanner(-1);
            // Addition binds tighter than >>, so listTop moves down by half of (scroll2 + 8).
            listTop += scroll2 + 8 >> 1;
        }
        nextScreen = 3;
    }

    // Shows the title screen and moves on when input is ready.
    private static final void paintTitleScreen() {
        updateActionState();
        handleInput(true);
        // Bit 0 of repaintFlags alone does not redraw the background and banner.
        if ((repaintFlags & ~1) != 0) {
            if (animCounter != 62) {
                drawGradientBackground(0, 6715272);
                drawTextRow(titleTextId, textRowOffset);
                drawBanner(statusText, menuStripY);
            } else {
                Animation.clearOverlay();
                drawHeaderRow(titleTextId);
                drawBanner(statusText, listTop - scroll2 - 8);
                drawCursorRow();
            }
        }
        drawItemList((String[]) null);
        paintOverlays();
    }

    // Prepares the grid screen.
    private static final void initGridScreen() {
        // gridMask picks which icon cells are shown. 62 enables cells 1 to 5 and skips cell 0, and
        // 63 enables cells 0 to 5, matching gridCount 5 and 6.
        if ((keyInput & 0xf00) != 0) {
            gridCols = 3;
            gridCount = 5;
            gridMask = 62;
            gridLeft = 55;
        } else {
            gridCols = 3;
            gridCount = 6;
            gridMask = 63;
            gridLeft = 55;
        }
        // This is the row count rounded up. Both 5 and 6 cells in 3 columns give 2 rows.
        pageTotal = gridCount / gridCols;
        if (gridCount % gridCols != 0) {
            pageTotal++;
        }
        nextScreen = 3;
        hintIndex = 299;
        animFrame = 0;
        selIdx = 0;
        // A zero rndSeed clears both slot choices and the state stack before pushing the follow-up
        // state.
        if (rndSeed == 0L) {
            slotData[0] = null;
            slotData[1] = null;
            rightPlayers[0] = -1;
            rightPlayers[1] = -1;
            slotIds[0] = -1;
            slotIds[1] = -1;
            resetStateStack();
            if (keyInput == 2) {
                pushState(27);
            } else if ((keyInput & 0xe0) != 0) {
                pushState(67);
            }
        } else if (rightPlayers[currentTeam] != -1) {
            int slotValue;
            if (rightPlayers[otherSlot] != -1) {
                slotValue = rightPlayers[otherSlot];
                rightPlayers[otherSlot] = -1;
            } else if (slotData[currentTeam] == null) {
                slotValue = rightPlayers[currentTeam];
                rightPlayers[currentTeam] = -1;
            } else {
                slotValue = -1;
            }
            if (!demoMode && slotValue > -1) {
                // This scans controlMap pairs until an even slot equals slotValue, with no upper
                // bound, so slotValue must be present in the table. selIdx ends as the number of
                // enabled cells before the match.
                for (int slotValue_i = 0; slotValue != controlMap[slotValue_i << 1]; slotValue_i++) {
                    if ((gridMask & 1 << slotValue_i) != 0) {
                        animFrame = slotValue_i;
                        selIdx++;
                    }
                }
            }
        }
        if (rightPlayers[currentTeam] != -1) {
            titleTextId = 339;
        } else if (keyInput == 256) {
            titleTextId = 338;
        } else {
            titleTextId = 340;
        }
    }

    // Shows the grid and moves on when pressed.
    private static final void paintGridScreen() {
        updateActionState();
        if (actionState == 1) {
            setState(-1);
        } else if (actionState == 0) {
            setState(42);
        } else if (!demoMode) {
            advanceSelection(gridCount, gridCols, pageTotal, true);
        }
        if (repaintFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(titleTextId, textRowOffset);
            if (slotData[currentTeam] != null) {
                drawTitleBar(15, 17, 23, true);
                drawStageInfo(currentTeam, 17, -1, false, false);
            }
            // Each grid row is 42 px tall, the same step that y advances by below.
            int vi = pageTotal * 42;
            graphics.setColor(7829367);
            graphics.fillRect(0, 70, 220, vi);
            drawHighlightBand(70, vi + 70, (byte) 3);
            int x = gridLeft;
            int y = 75;
            int i = 0;
            int k = 0;
            // cells whose bit is clear in gridMask are skipped
            while (k < gridCount) {
                if ((gridMask & 1 << i) != 0) {
                    if (selIdx == k) {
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
                    // arrowImage2 is a vertical strip of 32 px cells, and pi << 5 lifts cell pi
                    // into the 30x32 clip. Cell 3 is drawn 96 px higher.
                    graphics.drawImage(arrowImage2, px, py - (pi << 5), 20);
                    // In demo mode every cell except cell 0 is covered with bannerImage, tiled
                    // every 10 px down the cell.
                    if (demoMode && pi != 0) {
                        int py2 = py;
                        do {
                            graphics.drawImage(bannerImage, px, py2, 20);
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
                        if (gridCount - k < gridCols) {
                            x += 20;
                        }
                        y += 42;
                    }
                }
                i++;
            }
            drawButton(1, 0, 54, 195, 0, false);
            drawSelector(selIdx, 52, 160, 57);
            // animFrame was set to the selected cell's index while drawing, and the odd controlMap
            // slot for that cell holds its text id.
            int optionIndex = controlMap[(animFrame << 1) + 1];
            drawText(texts[optionIndex], 110, 60, 3);
        }
        paintOverlays();
    }

    // Prepares the slot list for the current team.
    private static final void initSlotScreen() {
        hintIndex = 299;
        nextScreen = 3;
        if (slotIds[otherSlot] != -1) {
            if ((keyInput & 0x14) != 0) {
                selIdx = slotIds[currentTeam];
                slotIds[currentTeam] = -1;
                slotData[currentTeam] = null;
                tileImages = null;
            } else {
                selIdx = slotIds[otherSlot];
                tileImages[otherSlot] = null;
            }
            slotIds[otherSlot] = -1;
            slotData[otherSlot] = null;
        } else if (slotIds[currentTeam] != -1 && rightPlayers[otherSlot] == -1) {
            selIdx = slotIds[currentTeam];
            slotIds[currentTeam] = -1;
            slotData[currentTeam] = null;
            tileImages = null;
        } else {
            selIdx = 0;
        }
        if (slotIds[currentTeam] == -1) {
            titleTextId = 340;
            loadLevelEntries(rightPlayers[currentTeam]);
        } else {
            titleTextId = 339;
            loadLevelEntries(rightPlayers[otherSlot]);
        }
        // The list is 8 entries per row, and pageTotal counts rows rounded up. 45 entries give 6
        // rows.
        pageTotal = activePlayer / 8;
        if (activePlayer % 8 != 0) {
            pageTotal++;
        }
        // In demo mode only one row is counted, so the view always starts at 0.
        int max = demoMode ? 1 : pageTotal;
        if (max > 3) {
            // This reads as (selIdx / 8) << 3, the start of the selected entry's row. The view
            // holds three rows (24 entries). With 45 entries and selIdx 40, the next step changes
            // firstVisible to (6 - 3) << 3 = 24, so entries 24 to 44 show.
            firstVisible = selIdx / 8 << 3;
            if (firstVisible + 24 > activePlayer) {
                firstVisible = max - 3 << 3;
            }
        } else {
            firstVisible = 0;
        }
        lastVisible = firstVisible + 24;
        if (lastVisible > activePlayer) {
            lastVisible = activePlayer;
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
                    slotIds[currentTeam] = selIdx;
                    copySlot(currentTeam, slotIds[currentTeam]);
                    if ((keyInput & 0xf00) != 0) {
                        setState(35);
                    } else if ((keyInput & 0x14) != 0) {
                        slotIds[otherSlot] = slotIds[currentTeam];
                        copySlot(otherSlot, slotIds[otherSlot]);
                        setState(13);
                    } else if ((keyInput & 0x60) != 0) {
                        slotIds[otherSlot] = 0;
                        openResource("/m");
                        loadBlock(1188, 919);
                        // The 16-bit big-endian value must be read before releaseBuffers drops
                        // resBuf and the next resource is opened.
                        int slotBase = offsets[7] + 1;
                        int blockValue = (resBuf[slotBase] & 0xFF) << 8 | resBuf[slotBase + 1] & 0xFF;
                        releaseBuffers();
                        openResource("/o");
                        loadBlock(0, 23292);
                        loadSlotEntry(otherSlot, blockValue);
                        releaseBuffers();
                        buildSlotImage(otherSlot);
                        pushState(42);
                        if (keyInput == 32) {
                            setState(68);
                        } else {
                            setState(44);
                        }
                    } else {
                        setState(41);
                    }
                } else {
                    slotIds[otherSlot] = selIdx;
                    copySlot(otherSlot, slotIds[otherSlot]);
                    setState(43);
                }
                // entryData is dropped once a choice is made, and the return skips drawing with
                // it.
                entryData = null;
                return;
            } else {
                if (!demoMode) {
                    advanceSelection(activePlayer, 8, pageTotal, false);
                } else if (demoId != 1) {
                    // Demo mode limits selection to the first 7 entries, or 2 when demoId is 1.
                    // The overlay below covers exactly the entries past that limit.
                    advanceSelection(7, 8, 1, false);
                } else {
                    advanceSelection(2, 8, 1, false);
                }
            }
        }
        if (repaintFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(titleTextId, textRowOffset);
            drawTitleBar(15, 17, 23, true);
            drawSlotDecorations();
            if (slotData[currentTeam] == null) {
                drawStageInfo(currentTeam, 17, -1, true, true);
            } else {
                drawStageInfo(currentTeam, 17, -1, false, true);
                drawStageInfo(otherSlot, 17, -1, true, true);
            }
            drawButton(1, 0, 88, 195, 0, false);
            drawText(entryNames[selIdx << 1], 110, 94, 3);
            drawSelector(selIdx, 48, 164, 91);
            int vh;
            if (pageTotal > 3) {
                vh = 45;
            } else {
                // Each row is 15 px tall, and at most three rows (45 px) are visible.
                vh = 15 * pageTotal;
            }
            drawHighlightBand(104, vh + 104, (byte) 0);
            graphics.setColor(7829367);
            graphics.fillRect(0, 104, 220, vh);
            for (int k = 0; k + firstVisible < activePlayer && k + firstVisible < lastVisible; k++) {
                int index = k + firstVisible;
                int colX = 24 + 22 * (k % 8);
                int rowY = 106 + 15 * (k / 8);
                // Slot 0's choice is framed only when both sides list entries from the same
                // rightPlayers value.
                if (slotIds[0] == index && rightPlayers[0] == rightPlayers[1]) {
                    graphics.setColor(15658734);
                    graphics.drawRect(colX - 3, rowY - 3, 22, 16);
                    graphics.setColor(13369361);
                    graphics.drawRect(colX - 2, rowY - 2, 20, 14);
                    graphics.setColor(6684672);
                    graphics.drawRect(colX - 1, rowY - 1, 18, 12);
                }
                if (selIdx == index) {
                    graphics.setColor(13421772);
                    graphics.drawRect(colX - 2, rowY - 2, 20, 14);
                }
                // entryData holds 5 ints per entry, and field 1 is passed to drawSlotFrame.
                drawSlotFrame(colX, rowY, entryData[index * 5 + 1], 0);
                if (demoMode && (demoId != 1 && k >= 7 || demoId == 1 && k >= 2)) {
                    graphics.setClip(colX + 1, rowY + 1, 15, 9);
                    graphics.drawImage(bannerImage, colX + 1, rowY + 1, 20);
                    graphics.setClip(0, 0, 220, 176);
                }
            }
            drawScrollArrows(activePlayer, 210, 93, vh + 104 + 4, 4);
        }
        paintOverlays();
    }

    // Loads the images for both chosen slots once.
    private static final void loadImages() {
        // Without players, the ball speed and the cursor digits start at their defaults.
        if (players == null) {
            ballSpeed = 1;
            cursorDigits[0] = 0;
            cursorDigits[1] = 1;
        }
        // A non-null iconImages means both slots' images are already built, so the whole load is
        // skipped.
        if (iconImages == null) {
            openResource("/o");
            iconImages = new Image[8];
            // resBuf2 holds two 66-byte records: slot 0's at offset 0 and slot 1's at offset 66.
            // Both slotData rows must be set before this point.
            resBuf2 = new byte[132];
            int slot0 = slotData[0][0] + 1;
            int slot1 = slotData[1][0] + 1;
            // The record with the lower index is always read first. When both slots are the same,
            // the record is copied instead of being read twice.
            if (slot0 >= slot1) {
                System.arraycopy(readBytes(slot1, 66), 0, resBuf2, 66, 66);
                if (slot1 == slot0) {
                    System.arraycopy(resBuf2, 66, resBuf2, 0, 66);
                } else {
                    System.arraycopy(readBytes(slot0, 66), 0, resBuf2, 0, 66);
                }
            } else {
                System.arraycopy(readBytes(slot0, 66), 0, resBuf2, 0, 66);
                System.arraycopy(readBytes(slot1, 66), 0, resBuf2, 66, 66);
            }
            // The stream for "/o" is closed before "/q" is opened.
            closeStream();
            openResource("/q");
            loadBlock(0, 632);
            // The first block yields images 0, 1, 4 and 5 and the second block yields 2, 3, 6 and
            // 7. Both use the same 0/33/66/99 steps.
            iconImages[0] = buildPngImage(56, 0, 33);
            iconImages[1] = buildPngImage(56, 33, 33);
            iconImages[4] = buildPngImage(56, 66, 33);
            iconImages[5] = buildPngImage(56, 99, 33);
            loadBlock(632, 222);
            iconImages[2] = buildPngImage(50, 0, 27);
            iconImages[3] = buildPngImage(50, 33, 27);
            iconImages[6] = buildPngImage(50, 66, 27);
            iconImages[7] = buildPngImage(50, 99, 27);
            releaseBuffers();
        }
        nextScreen = 3;
        hintIndex = 299;
    }

}
