import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	private static byte[] resourceData;
	private static int baseY;
	private static final int[][] layoutTable;
	private static int loadStep;
	private static final int[] colorTable;
	private static final String[] labelTexts;
	private static final String[] resourceNames;
	private static final int[] offsetTable;
	private static final int lineHeight;
	private static int scrollOffset;
	private static int[] stateStack;
	public static final int[] keyCodes;
	private static short[][] imageTable;
	private static final int[] menuOffsets;
	private static int stackDepth;
	public static final int[] keyState;
	private static MIDlet midlet;
	public static Graphics graphics;
	public static boolean demoMode;
	private static String currentText;
	private static byte demoType;
	private static Image backgroundImage;
	private static Image[] kitImages;
	private static Image logoImage;
	private static Image cursorImage;
	public static Image ballImage;
	public static Image[] animationImages;
	private static Image titleImage;
	private static int textOffset;
	private static int textWidth;
	private static String messageText;
	private static int[] detailValues;
	public static String[] texts;
	public static Animation activeScreen;
	public static Animation bodyText;
	public static final byte[] footerData;
	public static final byte[] bodyBytes;
	private static int cardCount;
	private static int codeBits;
	private static byte flagBits2;
	private static boolean paused;
	private static boolean extendedMode;
	private static boolean hasCustom;
	public static int animFrame2;
	private static int backgroundColor;
	private static short[] activeScript;
	private static int selectedIndex;
	private static int dribbleTimer;
	private static long seed;
	private static int animCounter;
	private static int kitFrame;
	private static String statusText;
	public static short keyInput;
	private static int pageIndex;
	public static int currentTeam;
	private static int squadOffset;
	public static int selectedSlot;
	private static int[] slotIds;
	public static int[][] slotData;
	private static int[] kitChoice;
	private static int kitCursor;
	private static int firstVisible;
	private static int lastVisible;
	private static int highlightColor;
	private static int currentUnit;
	public static int awayScore;
	public static byte[] codeTable;
	public static byte[] paletteBytes;
	private static int[][] cachedFrames;
	private static int actionState;
	private static int headerY;
	private static int buttonY;
	private static int timerTicks;
	private static int actionCode;
	public static int titleTextId;
	public static int sortMode;
	public static int nextScreen;
	public static int hintIndex;
	public static Command[] players;
	public static int tickCount;
	private static int savedState;
	public static int dirtyFlags;

	private static final void updateKitSelection() {
		updateActionState();

		if (actionState == 1) {
			kitImages = null;
			players = null;
			// A keyInput above 128 also discards the selected slot, and its id of -1 marks it
			// empty.
			if (keyInput > 128) {
				slotData[selectedSlot] = null;
				animationImages[selectedSlot] = null;
				slotIds[selectedSlot] = -1;
			}
			setState(-1);
			return;
		}

		if (actionState == 0) {
			if (keyInput == 128) {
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
			// kitFrame stays within 0..5, matching the six frames of each strip.
			kitFrame = (kitFrame + 1) % 6;
		}

		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(341, headerY);
			drawHeader(15, 17, 23, true);
			drawKitHeader();
			drawStageInfo(0, 17, -1, false, true);
			drawStageInfo(1, 17, -1, false, true);
			drawButton(1, 0, 88, 195, 0, false);
			drawText(texts[429], 110, 94, 3);
			drawSelector(selectedIndex, 48, 164, 91);
			graphics.setColor(0x777777);
			graphics.fillRect(0, 104, 220, 46);
			drawBand(104, 150, (byte) 3);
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
		graphics.drawImage(kitImages[0 + kitChoice[0]], 48, 113 - kitFrame * 28, 20);
		graphics.setClip(154, 113, 18, 28);
		graphics.drawImage(kitImages[4 + kitChoice[1]], 154, 113 - kitFrame * 28, 20);
		// Restore the full-screen clip so the overlays are not cut off.
		graphics.setClip(0, 0, 220, 176);
		paintOverlays();
	}

	private static final void loadMenuItems() {
		// The state stack is rebuilt only while seed is zero.
		if (seed == 0L) {
			resetStateStack();

			if (keyInput == 4096) {
				pushState(78);
				pushState(82);
				pushState(43);
			} else {
				if (keyInput == 64) {
					pushState(67);
				} else {
					pushState(27);
				}

				pushState(41);
				pushState(42);
				if (keyInput != 64) {
					pushState(41);
					pushState(42);
					pushState(43);
				}
			}
		}

		// players must exist before the availability count below reads it.
		if (players == null) {
			initTables();
		}

		setItemLevel(20, 7);

		activeScript = imageTable[11];

		boolean canStart;

		if ((keyInput & 0xf00) != 0) {
			// at least 7 of the 11 players must be available
			int ok = 0;
			// Counts indices squadOffset through squadOffset + 10, from the top down.
			for (int i = 11; i-- > 0;) {
				if (! players[squadOffset + i].paused) {
					ok++;
				}
			}
			canStart = ok >= 7;
		} else {
			canStart = true;
		}

		if (canStart)  {
			// activeScript refers to the shared table row, so this write changes imageTable[11]
			// itself and lasts until the next write.
			activeScript[0] = 20;
		} else {
			activeScript[0] = 77;
		}

		loadItems(baseY);
		nextScreen = 3;
	}

	private static final void handleExitScreen() {
		updateActionState();

		// Clears the slot state and leaves before anything is drawn.
		if (keyInput == 64 && (keyState[4] & 0x40) != 0) {
			clearSlotState();
			setState(-1);
			return;
		}

		handleInput(true);
		// Bit 0 alone does not force a full redraw.
		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(272, headerY);
			drawStatusBar();
		}

		drawItemList((String[]) null);
		paintOverlays();
	}

	private static final void resetSelection() {
		selectedIndex = 0;

		hintIndex = -1;
		nextScreen = 3;

		firstVisible = 0;
		lastVisible = 6;

		currentUnit = -1;
		highlightColor = 14483473;
	}

	private static final void handleSwapPlayers() {
		updateActionState();

		if ((keyState[4] & 0x40) != 0) {
			setState(-1);
		}
		else if ((keyState[4] & 0x1010) != 0) {
			if (currentUnit == -1) {
				// first press: remember the chosen player
				currentUnit = selectedIndex;
				highlightColor = 0x88bbcc;
			} else {
				if (currentUnit != selectedIndex) {
					Command fieldPlayer, benchPlayer;

					int k = selectedIndex + squadOffset;
					int k2 = currentUnit + squadOffset;

					// both players in the same group (first 11 or the rest)
					if (currentUnit < 11 ^ selectedIndex >= 11) {
						swapTiles(k2, k);
					}
					else {
						// Here one index is a field row (below 11) and the other is a bench row
						// (11 or more).
						if (currentUnit < 11) {
							fieldPlayer = players[k2];
							benchPlayer = players[k];
						} else {
							fieldPlayer = players[k];
							benchPlayer = players[k2];
						}

						// These early returns skip resetting currentUnit and skip drawing this
						// frame, so the first choice stays marked.
						if (benchPlayer.swapState == 2) {
							return;
						}

						if (fieldPlayer.paused || benchPlayer.paused) {
							return;
						}

						// Outside a match the two are swapped at once. During a match a pairing is
						// recorded instead, and awayScore counts the pairings.
						if (GameState.currentMatch == null) {
							swapTiles(k2, k);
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

								awayScore--;
							}
							else if (benchPlayer.partner == null && awayScore < 3) {	// at most 3 pairings
								// The field side gets 2 and the bench side 1, and each points to
								// the other.
								fieldPlayer.swapState = 2;
								fieldPlayer.partner = benchPlayer;
								benchPlayer.swapState = 1;
								benchPlayer.partner = fieldPlayer;

								awayScore++;
							}
							else {
								return;
							}
						}
					}
				}

				currentUnit = -1;
				highlightColor = 14483473;
			}
		}
		else {
			updateScroll();
		}

		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(48, buttonY);
		}

		drawSquad((byte) 3);
		// With currentUnit at -1, Java masks the shift count to 31, so the second term sets bit 31
		// rather than a row bit.
		drawWheel(currentTeam, 40, 51, 1 << selectedIndex | 1 << currentUnit, false);

		paintOverlays();
	}

	private static final void initPlayerSlot() {
		// Word layout: bit 12 selects row 0, bits 8-11 and 6-7 feed row 0, bits 2-5 hold the slot
		// number and bits 0-1 the variant. For example, 0x15 gives s = 5, selectedIndex = 6 and
		// variant 1.
		int i = slotData[currentTeam][2];

		int s;
		if ((i & 0x1000) != 0) {
			s = (i >> 8) & 0xf;
			selectedIndex = 0;
		} else {
			s = (i >> 2) & 0xf;
			selectedIndex = s + 1;
		}

		// Eleven rows of five shorts: text index or -1, slot number, variant count, current
		// variant, and the last drawn indent. Row 0 is the header row and rows 1 to 10 are
		// options.
		activeScript = new short[5 * (10 + 1)];

		activeScript[0] = 101;
		activeScript[1] = (short) ((i >> 8) & 0xf);
		activeScript[2] = 1;
		activeScript[3] = (short) ((i >> 6) & 3);
		activeScript[4] = 0;

		// one 5-entry row per selectable option
		for (int q = 0; q < 10; q++) {
			int j = 5 * (q + 1);
			activeScript[j + 0] = -1;
			activeScript[j + 1] = (short) q;
			// A variant count of 0 draws the row disabled, and 1 shows no letter.
			activeScript[j + 2] = paletteBytes[q];

			if (selectedIndex == q + 1) {
				activeScript[j + 3] = (short) (i & 3);
			} else {
				activeScript[j + 3] = 0;
			}

			activeScript[j + 4] = 0;
		}

		// Places the selection near the bottom of a six-row window: selectedIndex 8 gives rows 3
		// to 8.
		firstVisible = BitReader.max(0, selectedIndex - 5);
		lastVisible = firstVisible + 6;

		detailValues = new int[7];

		// The detail text index is 128 plus the slot number, and its height is cached in entry 4.
		detailValues[0] = s + 128;

		detailValues[1] = 113;
		detailValues[2] = 112;
		detailValues[3] = 20;
		detailValues[4] = textHeight(texts[detailValues[0]]);
		detailValues[5] = 112;
		detailValues[6] = 46;

		timerTicks = 45;
		hintIndex = -1;
		nextScreen = 3;
	}

	private static final void updateLineup() {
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
			dribbleTimer = selectedIndex;

			if (selectedIndex != 0) {
				activeScript[offset + 3] = 0;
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

			short slotNo = activeScript[offset + 1];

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
			cachedFrames[currentTeam] = buildFrameTable(currentTeam);

			detailValues[0] = slotNo + 128;

			detailValues[2] = 112;
			detailValues[4] = textHeight(texts[detailValues[0]]);

			timerTicks = 45;
		}
		// left/right cycles the variant of the current row
		else if ((keyState[4] & 0x280c) != 0 && activeScript[offset + 2] > 1) {
			int k2 = activeScript[offset + 3];

			// left
			if ((keyState[4] & 0x804) != 0) {
				// Left wraps from 0 to count - 1 and right wraps through the modulo. With a count
				// of 3, left from 0 gives 2 and right from 2 gives 0.
				if (k2 > 0) {
					k2--;
				} else {
					k2 = activeScript[offset + 2] - 1;
				}
			} else {
				// right
				k2++;
				k2 = k2 % activeScript[offset + 2];
			}

			// Only bits 0-1 are replaced, so the variant must stay within 0..3 or it would spill
			// into the slot bits.
			slotData[currentTeam][2] = (slotData[currentTeam][2] & ~3) | k2;

			cachedFrames[currentTeam] = buildFrameTable(currentTeam);

			activeScript[offset + 3] = (short) k2;
		} else {
			updateMenuScroll(0);
		}

		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(47, buttonY);

			drawHeader(12, 17, 23, true);

			drawStageInfo(0, 14, -1, false, false);
			drawStageInfo(1, 14, -1, false, false);

			graphics.setColor(0x777777);
			graphics.fillRect(0, 30, 220, 53);
			drawBand(30, 83, (byte) 0);

			drawButton(1, 220, 90, 94, 6, true);
			drawText(texts[103], 159, 96, 3);

			// panel around the player picture
			drawPanel(112, 111, 106, 48);
		}

		int backupY = 90;
		for (int j3 = firstVisible; j3 < lastVisible; j3++) {
			int e2 = j3 * 5;

			short k2 = activeScript[e2 + 4];
			int dtype;

			// dtype 2 is a disabled row and keeps its stored indent. The selected row is indented
			// 6 pixels and the others 0.
			if (activeScript[e2 + 2] == 0) {
				dtype = 2;
			} else if (j3 == selectedIndex) {
				dtype = 1;
				k2 = 6;
			} else {
				k2 = 0;
				dtype = 0;
			}

			// redraw only rows that changed, unless the whole screen is dirty
			if ((dirtyFlags & ~1) != 0 || j3 == selectedIndex || j3 == dribbleTimer) {
				graphics.setColor(backgroundColor);
				graphics.fillRect(0, backupY, 110, 12);

				drawButton(dtype, 0, backupY, 94, k2, false);

				String text;

				if (activeScript[e2 + 0] != -1) {
					text = texts[activeScript[e2 + 0]];
				} else {
					int h = activeScript[e2 + 1] * 3;
					// Three bytes per option are printed as signed numbers, so bytes 1, 2, 3 give
					// "1-2-3".
					text = "" + codeTable[h] + '-' + codeTable[h + 1] + '-' + codeTable[h + 2];
				}

				// rows with several variants show a letter A, B, ...
				if (activeScript[e2 + 2] > 1) {
					// 65 is 'A', so variant 0 shows A and variant 1 shows B.
					char c = (char) (65 + activeScript[e2 + 3]);
					text = text + ' ' + c;

					drawSelector(j3, k2 + 27, k2 + 75, backupY + 3);
				}

				drawText(text, k2 + 55, backupY + 6, 3);
			}

			activeScript[e2 + 4] = (short) k2;

			backupY += 12;
		}

		if (dirtyFlags != 0) {
			drawWheel(0, 44, 56, 0, false);
			drawWheel(1, 176, 56, 0, true);
			drawScrollArrows(11, 110, 88, 163, 1);
		}

		graphics.setColor(0x222222);
		graphics.fillRect(112, 111, 106, 48);
		layoutMenuEntry(0);
		paintOverlays();
	}

	private static final void initStaticScreen() {
		if (animCounter == 62) {
			initScreens(true);
		}

		activeScript = imageTable[26];

		loadItems(baseY);

		nextScreen = 3;
	}

	private static final void handleBackScreen() {
		updateActionState();

		handleInput(true);
		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(127, headerY);
		}

		drawItemList((String[]) null);
		paintOverlays();
	}

	private static final void showConfirm() {
		if (actionState == -1) {
			initScreens(true);
		}

		if (demoMode && demoType != 2) {
			activeScript = imageTable[28];
		} else {
			activeScript = imageTable[27];
		}

		setItemEnabled(63, demoMode && demoType == 0);

		setItemIndex(63, sortMode);
		loadItems(50);

		nextScreen = -1;
	}

	private static final void handlePlatformRequest() {
		updateActionState();

		// Opens the request only when a text is set, the press is a confirm, and the selected
		// entry is 0. Any failure is ignored, and the screen still moves to state 65.
		if (currentText != null && actionState == 0 && activeScript[selectedIndex] == 0) {
			try {
				midlet.platformRequest(currentText);
			} catch (Throwable t) {
			}

			setState(65);
		} else {
			handleInput(true);
		}

		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(titleTextId, headerY);

			drawStatus();
			drawScore();
		}

		drawItemList((String[]) null);
		paintOverlays();
	}

	private static final void handleBackToMain() {
		if (actionState == -1) {
			if (keyInput != 128 && (GameState.matchFlags & 2) == 0) {
				if ((GameState.matchFlags & 3) == currentTeam) {
					Navigator.trigger(8);
				} else {
					Navigator.trigger(9);
				}
			}

			initScreens(true);

			hintIndex = 299;
			nextScreen = -1;
			return;
		}

		hintIndex = -1;
		nextScreen = 3;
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
			drawScore();

			drawDivider(42);

			int q = 45;
			// six rows of three values: left value, right value, label text index
			for (int j = 0; j < 6 * 3; j += 3) {
				int a = GameState.statistics[j + 0];
				int b = GameState.statistics[j + 1];

				String u;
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

					u = " %";
				} else {
					u = "";
				}

				// j steps 0, 3, 6, so its low bit alternates and the rows alternate shades.
				if ((j & 1) != 0) {
					graphics.setColor(0x777777);
				} else {
					graphics.setColor(0xcccccc);
				}

				graphics.fillRect(0, q, 220, 12);
				// The text is drawn at the vertical middle of the 12-pixel row.
				q += 6;

				drawText(texts[GameState.statistics[j + 2]], 110, q, 3);

				drawText(a + u, 28, q, 3);

				drawText(b + u, 192, q, 3);

				q += 6;
			}

			drawDivider(q);
		}

		paintOverlays();
	}

	private static final void resetListState() {
		hintIndex = -1;
		nextScreen = 3;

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
			drawScore();

			int row = firstVisible;
			// An empty list draws only the header area.
			if (GameState.eventPlayers[row] != null) {
				drawDivider(43);
				int y = 46;

				do {
					// two bytes per entry: minute (128 and up means added time) and team
					int z1 = GameState.eventData[row << 1] & 0xff;
					byte b2 = GameState.eventData[(row << 1) + 1];

					graphics.setColor(0xcccccc);
					// left side
					graphics.fillRect(0, y, 130, 12);
					graphics.setColor(0x777777);
					// right side
					graphics.fillRect(130, y, 90, 12);

					graphics.drawImage(animationImages[b2], 15, y + 1, 20);

					String text = GameState.eventPlayers[row].name;
					// When the event's team differs from the player's own team, texts[166] is
					// appended to the name.
					if (b2 != GameState.eventPlayers[row].team) {
						text += " ( " + texts[166] + " )";
					}

					drawText(text, 40, y + 6, 6);
					// A minute of 130 is shown as "2 ' +".
					drawText((z1 >= 128 ? (z1 - 128) + " ' +" : z1 + " '"), 175, y + 6, 3);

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

		paintOverlays();
	}

	private static final void setupMenuItems() {
		if (actionState == -1) {
			initScreens(true);
		}

		if (demoMode && demoType != 2) {
			activeScript = imageTable[29];
		}
		else if (keyInput == 2) {
			activeScript = imageTable[30];
			setItemLevel(72, 44);
		}
		else if (keyInput == 128) {
			activeScript = imageTable[31];
			setItemLevel(72, 13);
		}
		else if (keyInput == 4096) {
			if ((GameState.matchFlags & 1) == currentTeam) {
				activeScript = imageTable[56];
			} else {
				activeScript = imageTable[55];
			}
		}
		else {
			activeScript = imageTable[29];

			if ((keyInput & 0xf00) != 0) {
				activeScript[0] = 78;

				if ((keyInput & 0xa00) != 0) {
					setItemIndex(78, 96);
				} else {
					setItemIndex(78, 256);
				}

				if (cardCount < codeBits - 1) {
					setItemLevel(78, 39);
				} else {
					setItemLevel(78, 55);
				}
			} else {
				activeScript[0] = 71;
				setItemLevel(71, 7);
			}
		}

		loadItems(50);

		hintIndex = 299;
		nextScreen = -1;
	}

	private static final void handleUrlScreen() {
		updateActionState();

		if (currentText != null && actionState == 0 && activeScript[selectedIndex] == 0) {
			try {
				midlet.platformRequest(currentText);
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
			drawScore();
		}

		drawItemList((String[]) null);
		paintOverlays();
	}

	private static final void beginMatchMessage() {
		Navigator.trigger(10);
		hintIndex = 299;
		nextScreen = -1;

		pageIndex = 0;

		if (keyInput == 4096) {
			setScreenMode(81, 2);
			statusText = texts[112];
		} else {
			setScreenMode(actionCode, 2);
			updateCursor(true);
			if (! hasCustom) {
				// '|' separates the lines for drawWrappedText.
				statusText = texts[80] + '|' + texts[actionCode];
			} else {
				if (! extendedMode) {
					statusText = texts[76];
				} else {
					statusText = texts[75];
				}
			}
		}

		saveSettings();
	}

	private static final void updateResultScreen() {
		updateActionState();

		if (actionState == 0) {
			// Each confirm advances one step: it first ends the animation, then opens the second
			// page if there is one, and only then leaves. Setting actionState to -1 consumes the
			// press.
			if (animFrame2 > 0) {
				// skip the running animation first
				animFrame2 = 0;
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

		drawMessageBox(0, 88, 6);

		if (titleImage != null) {
			graphics.drawImage(titleImage, 110, 88, 3);
		}

		if (animFrame2 > 0) {
			// Use the body font only for this call, then restore the default font.
			setFont(bodyText, bodyBytes);
			stepAnimation(88, false);
			// restore default
			setFont(activeScreen, footerData);
		}
		else if (pageIndex == 0) {
			drawWrappedText(statusText, '|', 110, 88, 3, -1);
		}
		else if (messageText != null) {
			setFont(bodyText, bodyBytes);
			drawText(texts[5], 110, 78, 33);
			setFont(activeScreen, footerData);

			drawWrappedText(messageText, '|', 110, 82, 17, -1);
		}

		paintOverlays();
	}

	private static final void closeMessage() {
		saveSettings();

		Navigator.trigger(10);
		hintIndex = 299;
		nextScreen = -1;

		pageIndex = 0;
	}

	private static final void updateEndScreen() {
		// wait for any key
		updateActionState();

		if (actionState == 0) {
			setState(-1);
		}

		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
			drawMessageBox(0, 88, 6);

			setFont(bodyText, bodyBytes);
			drawText(texts[5], 110, 78, 33);
			setFont(activeScreen, footerData);

			drawWrappedText(messageText, '|', 110, 82, 17, -1);
		}

		paintOverlays();
	}

	private static final void setupTeamMenu() {
		loadStringPool();

		if ((keyInput & 0xa00) != 0) {
			actionCode = 96;
		} else {
			actionCode = 256;
		}

		if (keyInput == 1024 && ! paused) {
			activeScript = imageTable[42];

			setItemIndex(76, 257);

			setItemLevel(76, 37);
		} else {
			activeScript = imageTable[41];

			if ((keyInput & 0xa00) != 0) {
				if ((flagBits2 & 1) != 0) {
					setItemLevel(76, 38);
				} else if ((flagBits2 & 16) != 0) {
					setItemLevel(76, 39);
				} else {
					setItemLevel(76, 36);
				}

				setItemIndex(76, 93);
			} else {
				setItemIndex(76, 257);
				setItemLevel(76, 37);
			}
		}

		loadItems(baseY);

		nextScreen = -1;
	}

	private static final void handleTeamBack() {
		updateActionState();

		handleInput(true);

		if ((dirtyFlags & ~1) != 0) {
			drawGradientBackground(0, 0x667788);
			drawTextRow(actionCode, headerY);
		}

		drawItemList((String[]) null);
		paintOverlays();
	}

	private static final void updateTimedScreen() {
		if (dirtyFlags != 0) {
			drawGradientBackground(0, 0x667788);
			drawMessageBox(0, 88, 6);
			drawText(texts[98], 110, 88, 3);
		}

		// leave once the timer has run out
		if (timerTicks != 0) {
			timerTicks--;
		} else {
			setState(-1);
		}
	}

	private static final void initHelpScreen() {
		activeScript = imageTable[50];

		loadItems(baseY);
		nextScreen = 3;
	}

}
