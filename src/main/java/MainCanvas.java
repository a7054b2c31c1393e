import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All screen state lives in static fields, so every instance of this canvas shares it. Each
 * handler below reads input, may change state, redraws when asked, then flushes the screen.
 */
public final class MainCanvas extends Canvas implements Runnable {
    private static byte[] roundSeeds;
    private static int menuStyle;
    private static final int[][] offsetTable;
    private static int animFrame;
    private static final int[] colorTable;
    private static int tableY;
    private static final String[] resourceNames;
    private static int[] optionPairs;
    private static final int[] keyCodes;
    private static final int headerHeight;
    private static short[] textOffsets;
    private static int[] layoutValues;
    public static final int[] settings;
    private static short[][] menuDefs;
    public static final int[] keyState;
    public static Graphics graphics;
    private static Image bufferImage;
    private static Image backgroundImage;
    public static byte[] teamData;
    public static byte[] textData;
    public static int difficulty;
    public static String[] texts;
    private static String[] recordNames;
    private static String[] recordValues;
    private static int playerTeam;
    public static int playerMatch;
    private static int round;
    private static int roundCount;
    private static int groupRounds;
    private static int[] teamInfo;
    private static int teamCount;
    private static int extraTeams;
    private static short[] teamStats;
    private static byte[] teamOrder;
    public static byte[] fixtures;
    private static byte[] results;
    private static int matchCount;
    private static byte formatFlags;
    private static boolean finished;
    private static byte[] drawData;
    private static boolean playerOne;
    private static int[] highScores;
    private static int optionCount;
    private static short[] currentMenu;
    private static int listTop;
    private static int optionIndex;
    private static int cursorRow;
    private static long matchMask;
    private static int lastState;
    public static int currentState;
    private static int nextState;
    private static int listEnd;
    private static String listTitle;
    public static short gameMode;
    private static int menuX;
    private static int menuY;
    private static String[] teamNames;
    private static int menuWidth;
    public static int playerSide;
    private static int menuHeight;
    public static int opponentSide;
    private static int[] matchTeams;
    private static int itemCount;
    private static int itemHeight;
    private static int blinkTimer;
    private static int tickCounter;
    private static int inputDelay;
    private static int scrollSpeed;
    private static int scrollFirst;
    private static int scrollLast;
    private static int action;
    private static int titleStyle;
    private static int splashTimer;
    private static int titleId;
    public static int rightSoftkey;
    public static int leftSoftkey;
    public static int redrawFlags;

    private static final void setTabMenuState() {
        updateActionState();
        if (action == 1) {
            setState(-1);
        } else if (action == 0) {
            // the upper nine bits of a score entry hold its points
            if (highScores != null && (highScores[0] & ~0x7fffff) >>> 23 != 0 && round < roundCount) {
                setState(31);
            } else {
                setState(39);
            }
        } else if ((keyState[4] & 0x201) != 0 && scrollFirst > 0) {
            // The window stays listEnd rows tall. It cannot move before row 0 or past teamCount.
            scrollLast = --scrollFirst + listEnd;
        } else if ((keyState[4] & 0x8002) != 0 && scrollLast < teamCount) {
            scrollLast = ++scrollFirst + listEnd;
        }
        // Any redraw bit other than bit 0 repaints the full background and frame. Bit 0 alone
        // leaves them in place.
        if ((redrawFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(257, titleStyle);
            int panelY;
            int arrowTop;
            int arrowBottom;
            // Mode 1024 adds a header button showing player 1 or 2. This shifts the panel and
            // arrows down by 13 pixels: 28 instead of 15, 20 instead of 7, and 166 instead of 153.
            if (gameMode == 1024) {
                String label = new StringBuffer().append(texts[109]).append(' ').toString();
                String mode;
                if (playerOne) {
                    mode = new StringBuffer().append(label).append(String.valueOf(1)).toString();
                } else {
                    mode = new StringBuffer().append(label).append(String.valueOf(2)).toString();
                }
                drawButton(1, 0, 15, 195, 0, false);
                drawText(mode, 110, 21, 3);
                panelY = 28;
                arrowTop = 20;
                arrowBottom = 166;
            } else {
                panelY = 15;
                arrowTop = 7;
                arrowBottom = 153;
            }
            drawPanel(listEnd, panelY);
            drawScrollArrows(teamCount, 212, arrowTop, arrowBottom, 1);
        }
        flushScreen();
    }

    private static final void drawPuzzleMenu() {
        // Groups hold four teams each, so scrollFirst moves in steps of 4 and always points at the
        // first team of a group.
        int groupCount = teamCount >> 2;
        updateActionState();
        if (action == 1) {
            setState(-1);
        } else if (action == 0) {
            if (round != groupRounds) {
                if (highScores != null && !finished) {
                    setState(31);
                } else {
                    setState(39);
                }
            } else {
                if (!finished) {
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
                        BitReader.setSeed((long) playerTeam);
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
                            placeTeam(firstTeam, slot, names, info, player);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            placeTeam(secondTeam, slot + 1, names, info, player);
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
                            placeTeam(lastFirst[last], slot, names, info, player);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            placeTeam(lastSecond[last++], slot + 1, names, info, player);
                        }
                        rebuildTeams(slotCount, names, info);
                        drawData = null;
                        // Bits 1 and 8 are cleared and 0x10 and 0x20 are set. From now on,
                        // initLevelSelection reads each match pair straight from teamOrder.
                        formatFlags = (byte) (formatFlags & ~9 | 0x10 | 0x20);
                    } else {
                        settings[12] = 1;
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
                            placeTeam(order[n], n, names, info, player);
                        }
                        rebuildTeams(slotCount, names, info);
                        teamOrder = null;
                        formatFlags &= ~9;
                    }
                    if ((formatFlags & 0x10) != 0) {
                        setState(30);
                    } else {
                        setState(36);
                    }
                    refreshStandings(true);
                    resetMenu();
                    return;
                }
                setState(39);
            }
        } else if ((keyState[4] & 0x804) != 0) {
            // Paging wraps around both ways. With teamCount 32 there are 8 groups, and going back
            // from 0 lands on 28, the start of the last group.
            if ((scrollFirst -= 4) < 0) {
                scrollFirst = groupCount - 1 << 2;
            }
        } else if ((keyState[4] & 0x2008) != 0 && (scrollFirst += 4) > groupCount - 1 << 2) {
            scrollFirst = 0;
        }
        if ((redrawFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(93, titleStyle);
            drawButton(1, 0, 20, 195, 0, false);
            // The group letter is 'A' plus the group index. For example, scrollFirst 8 shows 'C'.
            char groupLetter = (char) (65 + (scrollFirst >> 2));
            drawText(new StringBuffer().append(texts[167]).append(' ').append(groupLetter).toString(), 110, 26, 3);
            drawSelector(0, 72, 140, 23);
            drawPanel(4, 33);
        }
        flushScreen();
    }

    private static final void drawSplashScreen() {
        if (redrawFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawLoadingIcon(0, 88, 6);
            drawText(texts[110], 110, 88, 3);
        }
        // The splash counts down one step per call and changes state only once splashTimer reaches
        // zero.
        if (splashTimer != 0) {
            splashTimer--;
            return;
        }
        if ((formatFlags & 0x10) != 0) {
            setState(31);
        } else {
            setState(36);
        }
        resetMenu();
    }

    private static final void drawHelpMenu() {
        updateActionState();
        updateAndDrawInfoMenu(true);
        if ((redrawFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(titleId, titleStyle);
        }
        drawItemList((String[]) null);
        flushScreen();
    }

    private static final void drawListMenu() {
        updateActionState();
        if (action == 1) {
            setState(-1);
        }
        if (redrawFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(335, titleStyle);
            int y;
            drawDivider((y = tableY) - 3);
            int length;
            if (highScores.length > 5) {
                length = 5;
            } else {
                length = highScores.length;
            }
            int entry;
            // At most five rows are shown. Listing stops at the first entry whose points are zero,
            // so entries after an empty one are never drawn.
            for (int row = 0; row < length && ((entry = highScores[row]) & ~0x7fffff) >>> 23 != 0; row++) {
                int teamOffset;
                // The entry's bits 4 to 19 are an offset into teamData, and its low four bits pick
                // a two-byte pointer at offset 116 or beyond. For example, a low nibble of 3 reads
                // the pointer at teamOffset + 122.
                int nameIndex = (teamOffset = (entry & 0xffff0) >> 4) + 116 + ((entry & 0xf) << 1);
                int textOffset = ((teamData[nameIndex] & 0xff) << 8 | teamData[nameIndex + 1] & 0xff) + 5;
                try {
                    // The text starts with a two-byte big-endian length. Adding 2 lets the stream
                    // hold both that length and the bytes readUTF then reads.
                    int textLength = ((textData[textOffset] & 0xff) << 8 | textData[textOffset + 1] & 0xff) + 2;
                    String name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(textData, textOffset, textLength)));
                    y = drawRow(y, row + 1, teamData[teamOffset] & 0xff, name, Integer.toString((entry & ~0x7fffff) >>> 23), 7829367,
                            13421772);
                } catch (Throwable t1) {
                }
            }
            drawDivider(y - 1);
        }
        flushScreen();
    }

    private static final void initLevelSelection() {
        // The left softkey is offered only while the competition is neither finished nor at its
        // last round.
        if (!finished && round != roundCount) {
            leftSoftkey = 299;
        } else {
            leftSoftkey = -1;
        }
        if (matchMask != 0L) {
            // Fixtures are built once and reused until drawScrollList sets them back to null at
            // the end of the round.
            if (fixtures == null) {
                if ((gameMode & 0xa00) != 0) {
                    int perGroup;
                    if ((formatFlags & 0x11) != 0) {
                        matchCount = teamCount >> 1;
                        perGroup = -1;
                    } else {
                        // Group size doubles as rounds run out. For example, teamCount 16,
                        // roundCount 4 and round 2 give groupSize 4 and matchCount 16 / 8 = 2.
                        // Each block of groupSize teams then supplies one team.
                        int groupSize = teamCount >> roundCount - round;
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
                            // roundSeeds holds four entries per round, starting at round * 4.
                            int base = round << 2;
                            byte[] roundSeed = {roundSeeds[base], roundSeeds[base + 1], roundSeeds[base + 2], roundSeeds[base + 3]};
                            seeds = roundSeed;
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
                        int minRound = round - groupRounds;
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
                    // Only mode 256 at difficulty 6 or above plays 10 matches. Every other case
                    // plays 8.
                    if (gameMode == 256) {
                        if (difficulty >= 6) {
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
            rightSoftkey = 3;
        } else {
            rightSoftkey = -1;
        }
        int visibleRows;
        int rowHeight;
        // Row pitch must match the extra 14-pixel lines drawScrollList adds after each 17-pixel
        // match row: 17 + 28 = 45 with two extra lines, 17 + 14 = 31 with one, and 17 with none.
        if (results != null && results[0] != -1) {
            if ((formatFlags & 2) != 0) {
                visibleRows = 3;
                rowHeight = 45;
            } else {
                visibleRows = 4;
                rowHeight = 31;
            }
        } else if (results == null && (formatFlags & 0xe) == 14) {
            visibleRows = 4;
            rowHeight = 31;
        } else {
            visibleRows = 7;
            rowHeight = 17;
        }
        scrollFirst = 0;
        int shown;
        if (matchCount > visibleRows) {
            shown = visibleRows;
            // For an even row count the centre moves up one: 4 rows give centre 1 and 7 rows give
            // centre 3. For example, with 10 matches, 7 rows and playerMatch 5, scrollFirst
            // becomes 2, putting the player in the middle row.
            int centre = visibleRows >> 1;
            if ((shown & 1) == 0) {
                centre--;
            }
            // keep the player's match near the middle of the list
            if (playerMatch >= centre) {
                if (playerMatch < matchCount - 1 - centre) {
                    scrollFirst = playerMatch - centre;
                } else {
                    scrollFirst = matchCount - shown;
                }
            }
        } else {
            shown = matchCount;
        }
        scrollLast = scrollFirst + shown;
        // The list is centred on y = 100, leaving out the last row's 4-pixel gap. For example, 7
        // rows of 17 give a height of 115, so listTop = 43 and listEnd = 158.
        listEnd = (listTop = 100 - (shown * rowHeight - 4 >> 1)) + shown * rowHeight - 4;
        String mode = new StringBuffer().append(texts[99]).append(' ').append(String.valueOf(round + 1)).toString();
        switch (gameMode) {
            case 512:
            case 2048:
                listTitle = buildLabel(matchCount, groupRounds, mode);
                break;
            case 1024:
                listTitle = new StringBuffer().append(texts[109]).append(' ').toString();
                if (playerOne) {
                    listTitle = new StringBuffer().append(listTitle).append(String.valueOf(1)).toString();
                } else {
                    listTitle = new StringBuffer().append(listTitle).append(String.valueOf(2)).toString();
                }
                listTitle = new StringBuffer().append(listTitle).append(" - ").append(mode).toString();
                break;
            default:
                listTitle = mode;
                break;
        }
        layoutList();
    }

    private static final void drawScrollList() {
        // The window size is taken before scrolling, so scrolling moves the window but never
        // changes its height.
        int rows = scrollLast - scrollFirst;
        updateActionState();
        if (action == 1) {
            setState(-1);
        } else {
            if (action == 0) {
                // With matchMask clear, the round is over. Clearing fixtures and results makes
                // initLevelSelection build fresh ones next time.
                if (matchMask == 0L) {
                    if ((gameMode & 0x500) != 0) {
                        setState(37);
                        round++;
                    } else if ((formatFlags & 1) != 0) {
                        setState(38);
                        round++;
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
                        advanceStage(false);
                    }
                    fixtures = null;
                    results = null;
                    resetMenu();
                    return;
                }
                int base = playerMatch << 1;
                playerSide = 0;
                // The player's side is 1 only when playerTeam is the second team of the pair.
                // matchTeams is indexed by side.
                if (fixtures[base + 1] == playerTeam) {
                    playerSide = 1;
                }
                opponentSide = 1 - playerSide;
                matchTeams[playerSide] = fixtures[base + playerSide];
                matchTeams[opponentSide] = fixtures[base + opponentSide];
                // Both slot entries are loaded while the pack is open. The slot images are built
                // only after closePack.
                openPack("/o");
                loadBlock(0, 23292);
                initSlots();
                loadSlotEntry(playerSide, teamInfo[playerTeam * 3]);
                loadSlotEntry(opponentSide, teamInfo[matchTeams[opponentSide] * 3]);
                closePack();
                buildSlotImage(playerSide);
                buildSlotImage(opponentSide);
                setState(43);
                return;
            }
            if ((keyState[4] & 0x8203) != 0) {
                if ((keyState[4] & 0x201) != 0 && scrollFirst > 0) {
                    scrollFirst--;
                } else if ((keyState[4] & 0x8002) != 0 && scrollLast < matchCount) {
                    scrollFirst++;
                }
                scrollLast = scrollFirst + rows;
            }
        }
        if ((redrawFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(270, titleStyle);
            drawButton(1, 0, listTop - 25, 195, 0, false);
            drawText(listTitle, 110, listTop - 19, 3);
            drawScrollArrows(matchCount, 110, listTop - 8, listEnd + 2, 1);
            int y = listTop;
            for (int row = 0; row < rows; row++) {
                int match;
                // results holds eight bytes per match. Bytes 2 and 3 are the score. Byte 0 is the
                // team marked (Q), or -1 when there is none. Byte 1 picks the line shown under it.
                // Bytes 4 to 7 hold further scores.
                int resultBase = (match = row + scrollFirst) << 3;
                byte home = fixtures[match << 1];
                byte away = fixtures[(match << 1) + 1];
                if (match == playerMatch) {
                    graphics.setColor(10083822);
                } else if (results != null && results[0] != -1 || (formatFlags & 0xe) == 14) {
                    graphics.setColor(7829367);
                } else {
                    graphics.setColor(13421772);
                }
                graphics.fillRect(0, y, 220, 13);
                drawSlotFrame(23, y + 1, teamInfo[home * 3 + 1], 0);
                drawText(teamNames[home], 44, y + 6, 6);
                drawSlotFrame(180, y + 1, teamInfo[away * 3 + 1], 0);
                drawText(teamNames[away], 176, y + 6, 10);
                if (results != null) {
                    drawScoreLine(y, results[resultBase + 2], results[resultBase + 3]);
                    // Extra lines appear only when a qualifier is set and there is more than one
                    // match. With bit 2, a second score line comes first.
                    if (results[resultBase] != -1 && matchCount != 1) {
                        graphics.setColor(13421772);
                        if ((formatFlags & 2) != 0) {
                            y += 14;
                            graphics.fillRect(0, y, 220, 13);
                            drawText(texts[1], 80, y + 6, 10);
                            drawScoreLine(y, results[resultBase + 6], results[resultBase + 7]);
                        }
                        y += 14;
                        graphics.fillRect(0, y, 220, 13);
                        String line = new StringBuffer().append(teamNames[results[resultBase]]).append(" (Q)").toString();
                        if (results[resultBase + 1] != 0) {
                            if (results[resultBase + 1] == 16) {
                                drawText(line, 80, y + 6, 10);
                                drawText(texts[327], 140, y + 6, 6);
                                drawScoreLine(y, results[resultBase + 4], results[resultBase + 5]);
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
        flushScreen();
    }

    private static final void drawCreditsMenu() {
        updateActionState();
        updateAndDrawInfoMenu(true);
        drawGradientBackground(0, 6715272);
        drawTextRow(372, titleStyle);
        drawItemList((String[]) null);
        flushScreen();
    }

    private static final void setImageSet() {
        if ((gameMode & 4) != 0) {
            currentMenu = menuDefs[12];
        } else if ((gameMode & 0x10) != 0) {
            currentMenu = menuDefs[13];
        } else {
            if (matchMask == 0L) {
                resetMenu();
                requestResource(67);
                requestResource(41);
                requestResource(42);
                if (gameMode == 32) {
                    requestResource(68);
                } else {
                    requestResource(41);
                    requestResource(42);
                    requestResource(43);
                }
                loadRequestedResources();
            }
            currentMenu = menuDefs[14];
        }
        loadItems(menuStyle);
        leftSoftkey = 299;
        rightSoftkey = 3;
    }

    private static final void drawSettingsMenu() {
        updateActionState();
        if (action == 0) {
            // The Game clock fields are reset only in mode 32, before moving to state 7.
            if (gameMode == 32) {
                Game.elapsed = 0;
                Game.period = 1;
                Game.ticks = 0;
            }
            setState(7);
        } else {
            updateAndDrawInfoMenu(false);
        }
        if ((redrawFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(158, titleStyle);
        }
        drawItemList((String[]) null);
        flushScreen();
    }

    private static final void drawHighScoreMenu() {
        updateActionState();
        updateAndDrawInfoMenu(true);
        if ((redrawFlags & ~1) != 0) {
            // Mode 0 draws on the gradient. Other modes draw over the game scene instead.
            if (gameMode == 0) {
                drawGradientBackground(0, 6715272);
                drawTextRow(306, titleStyle);
                drawInfoText();
            } else {
                Game.drawScene();
                drawHeaderRow(306);
                drawCursorRow();
            }
        }
        drawItemList((String[]) null);
        flushScreen();
    }

    private static final void selectBackdrop() {
        if (currentState == 19) {
            currentMenu = menuDefs[48];
            // listEnd here holds the text id that drawInfoMenu shows as its title row.
            listEnd = 83;
        } else if (currentState == 17) {
            currentMenu = menuDefs[47];
            listEnd = 143;
        } else {
            currentMenu = menuDefs[49];
            listEnd = 236;
        }
        loadItems(menuStyle);
        rightSoftkey = 3;
    }

    private static final void drawInfoMenu() {
        updateActionState();
        updateAndDrawInfoMenu(true);
        if ((redrawFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            // listEnd is the title id set in selectBackdrop, not a list bound.
            drawTextRow(listEnd, titleStyle);
            drawInfoText();
        }
        drawItemList((String[]) null);
        flushScreen();
    }

    private static final void drawOptionMenu() {
        updateActionState();
        if (action == 1) {
            setState(-1);
        } else if ((keyState[4] & 0x280c) != 0) {
            if ((keyState[4] & 0x2008) != 0) {
                // The option index wraps around in both directions. Each option has two entries in
                // optionPairs, at index * 2 and index * 2 + 1.
                optionIndex = (optionIndex + 1) % optionCount;
            } else if (--optionIndex < 0) {
                optionIndex = optionCount - 1;
            }
            int pair = optionIndex << 1;
            layoutMenuItem(0, optionPairs[pair], 34, 30, 0, false);
            layoutMenuItem(1, optionPairs[pair + 1], 91, 30, 0, false);
        } else {
            updateMenuScroll(0);
            updateMenuScroll(1);
        }
        if (redrawFlags != 0) {
            drawGradientBackground(0, 6715272);
            drawButton(1, 0, 6, 200, 0, false);
            drawText(texts[191 + optionIndex], 110, 12, 3);
            drawSelector(optionIndex, 38, 174, 9);
            drawButton(0, 0, 19, 175, 0, false);
            drawText(texts[85], 12, 25, 6);
            drawHighlightBand(34, 64, (byte) 1);
            drawButton(0, 0, 76, 175, 0, false);
            drawText(texts[84], 12, 82, 6);
            drawHighlightBand(91, 121, (byte) 1);
        }
        graphics.setColor(7829367);
        graphics.fillRect(0, 34, 220, 30);
        layoutMenuEntry(0);
        graphics.setColor(7829367);
        graphics.fillRect(0, 91, 220, 30);
        layoutMenuEntry(1);
        flushScreen();
    }

    private static final void selectPalette() {
        // Records are saved when arriving from state 62, before the menu is chosen.
        if (lastState == 62) {
            saveRecords(false);
        }
        // Menu 45 is used only when both record arrays exist.
        if (recordValues != null && recordNames != null) {
            currentMenu = menuDefs[45];
        } else {
            currentMenu = menuDefs[46];
        }
        loadItems(menuStyle);
        rightSoftkey = 3;
    }

    private static final void drawAboutMenu() {
        updateActionState();
        updateAndDrawInfoMenu(true);
        if ((redrawFlags & ~1) != 0) {
            drawGradientBackground(0, 6715272);
            drawTextRow(169, titleStyle);
            drawInfoText();
        }
        drawItemList((String[]) null);
        flushScreen();
    }
}
