import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static byte[] dataBytes;
	// rows shown at once in an item list (5 or 8)
	private static int visibleRows;
	// per-axis direction vectors of the stats pentagon, scaled by 64
	private static final int[][] hull;
	private static int frameTick;
	private static int labelY;
	private static int panelY;
	private static int panelX;
	private static final String[] labels;
	private static final int[] colorTable;
	private static final int ITEM_COUNT;
	// three shorts per item: label index, value label base (-1 for a plain number)
	// and flags (bit 0 has a value, bits 4-10 level, bit 15 disabled)
	private static short[] shortTable;
	private static int[] indexBuffer;
	public static final int[] charCodes;
	private static final int[] constTable;
	public static final int[] keyState;
	public static Graphics graphics;
	public static boolean demoMode;
	private static Image iconSheet;
	private static Image buttonImage;
	private static Image arrowImage;
	private static Image dimLeftImage;
	private static Image dimRightImage;
	private static Image brightLeftImage;
	private static Image brightRightImage;
	private static Image backgroundImage2;
	private static Image cursorImage2;
	private static Image cardFace;
	private static Image fontImage;
	public static Image[] animationImages;
	private static byte flagBits;
	public static String[] texts;
	public static Animation activeScreen;
	public static Animation bodyText;
	public static final byte[] footerData;
	public static final byte[] bodyBytes;
	public static int fontHeight;
	private static int[] cardStats;
	// each entry holds a key in its low 20 bits and a count from bit 23 up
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
	private static int listTop;
	private static int selectedIndex;
	public static int listMode;
	public static short keyInput;
	private static String[] entryNames;
	private static int[] entryData;
	public static int currentTeam;
	public static int[][] slotData;
	private static String[] labelOptions;
	private static int firstVisible;
	private static int lastVisible;
	private static int dragY;
	public static int nextScreen;
	public static int hintIndex;

	private static final void addCellValues(final int[] cellValues, final int startIndex, final int endIndex) {
		// Nothing is recorded when the first two values are both zero, even if later values are
		// not zero.
		if (0 == cellValues[0] && 0 == cellValues[1]) {
			return;
		}
		int list_end = null == cellEntries ? 0 : cellEntries.length;
		final int baseA = cardStats[startIndex * 3];
		final int baseB = cardStats[endIndex * 3];
		for (int i = 0; i < 6; i++) {
			final int value = cellValues[i + 4];
			if (0 != value) {
				// Each side yields three keys: its base times 16, plus 10, 9 and 8. A base of 5
				// gives keys 90, 89 and 88 for its three values.
				final int key = i < 3 ? (baseA << 4) + 10 - i : (baseB << 4) + 10 - (i - 3);
				int j;
				for (j = 0; j < list_end; j++) {
					// Only the low 20 bits are compared, so the count bits never affect the match.
					if ((cellEntries[j] & 0xfffff) == key) {
						cellEntries[j] += value << 23;
						break;
					}
				}
				// When no key matches, the array grows by one and the new entry goes at the end,
				// so each key appears once.
				if (j == list_end) {
					final int[] oldEntries = cellEntries;
					++list_end;
					cellEntries = new int[list_end];
					if (0 != j) {
						System.arraycopy(oldEntries, 0, cellEntries, 0, j);
					}
					cellEntries[j] = key | value << 23;
				}
			}
		}
	}

	// orders the entries by descending count (bits 23 and up)
	private static final void sortCells() {
		if (null == cellEntries) {
			return;
		}
		int e = cellEntries.length;
		while (e-- > 1) {
			final int u = cellEntries[e];
			int k = e;
			// Counts are read unsigned from bit 23. Each pass swaps any earlier entry with a
			// smaller count into position e, so the smallest count settles last. Equal counts are
			// never swapped.
			int m = u >>> 23;
			while (k-- > 0) {
				final int p = cellEntries[k] >>> 23;
				if (m > p) {
					m = p;
					final int tmp = cellEntries[e];
					cellEntries[e] = cellEntries[k];
					cellEntries[k] = tmp;
				}
			}
		}
	}

	public static final void setScreenMode(final int titleIndex, final int mode) {
		if (titleIndex != -1) {
			currentTitle = texts[titleIndex];
		}
		// animFrame2 is the number of frames stepAnimation counts down, and ballX is the band
		// height.
		ballY = mode;
		switch (ballY) {
		case 1:
			animFrame2 = 36;
			ballX = 21;
			break;
		case 2:
			animFrame2 = 36;
			ballX = 17;
			break;
		case 3:
			animFrame2 = 81;
			ballX = 26;
			break;
		case 4:
			animFrame2 = 36;
			// In mode 4 the band is 33 pixels plus the height of the message text.
			ballX = 17 + textHeight(texts[score]) + 16;
			break;
		default:
			animFrame2 = 54;
			ballX = 17;
			break;
		}
	}

	public static final void stepAnimation(int step, boolean checkPaused) {
		if (0 == animFrame2) {
			return;
		}
		// The band shows once animFrame2 - bw drops to 36 or below. That is at frame 72 in mode 3,
		// frame 20 in mode 4 and frame 36 otherwise.
		final int bw = ballY == 3 ? 36 : ballY == 4 ? -16 : 0;
		int w;
		if (animFrame2 - bw <= 36) {
			if (animFrame2 - bw >= 32) {
				// The band opens over four frames and closes over the last four. With ballX 17 and
				// animFrame2 - bw at 34, the height is 2 * 17 / 4 = 8.
				w = (36 - animFrame2 + bw) * ballX / 4;
			} else if (4 < animFrame2) {
				w = ballX;
			} else {
				w = animFrame2 * ballX / 4;
			}
			// The band is centered on y 88, half the 176 pixel screen height.
			final int top = 88 - (w >> 1);
			final int bottom = top + w;
			if (4 < animFrame2 && animFrame2 - bw < 32) {
				if (animFrame2 - bw >= 27) {
					// The stripes grow by 128/5 per frame up to 128, then shrink the same way over
					// frames 9 to 5. They enter from the right above the band and from the left
					// below it.
					w = (32 - animFrame2 + bw << 7) / 5;
				} else if (9 < animFrame2) {
					w = 128;
				} else {
					w = (animFrame2 - 4 << 7) / 5;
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
				if (9 < animFrame2 && animFrame2 - bw < 27) {
					switch (ballY) {
					case 1:
						setFont(bodyText, bodyBytes);
						drawText("G O A L !", 110, 88, 3);
						setFont(activeScreen, footerData);
						break;
					case 3:
						w = top + (fontHeight | 1);
						final int y2 = bottom - 1 - fontHeight;
						graphics.drawImage(animationImages[0], 15, w, 3);
						graphics.drawImage(animationImages[1], 205, y2, 3);
						drawText(labelOptions[0], 30, w, 4 | 2);
						drawText(labelOptions[2], 190, y2, 8 | 2);
						break;
					case 4:
						setFont(bodyText, bodyBytes);
						drawText(currentTitle, 110, top + 8, 16 | 1);
						w = top + 16 + fontHeight;
						setFont(activeScreen, footerData);
						drawWrappedText(texts[score], '|', 110, w, 16 | 1, -1);
						break;
					case 5:
						graphics.setColor(GameState.highlightColor);
						graphics.fillRect(106, 82, 8, 12);
						graphics.setColor(0);
						graphics.drawRect(105, 81, 9, 13);
						break;
					default:
						setFont(bodyText, bodyBytes);
						drawText(currentTitle, 110, 88, 3);
						setFont(activeScreen, footerData);
						break;
					}
				}
			}
		}
		if (!checkPaused || !GameState.paused) {
			// Mode 4 waits at frame 10 until one of the 0x1030 key bits is set for the current
			// team. The early return keeps the counter from moving.
			if (4 == ballY && 10 == animFrame2 && 0 == (keyState[4 + currentTeam] & 0x1030)) {
				hintIndex = 299;
				nextScreen = -1;
				return;
			}
			--animFrame2;
			if (16 == keyInput) {
				if (0 == animFrame2) {
					if (4 == ballY) {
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
				} else if (27 == animFrame2 && texts[398] == currentTitle) {
					Navigator.showScreen(5, false);
				}
			}
		}
	}

	/*
	 * Sets the visible range of colorTable entries starting at the given index.
	 * @param first the first visible index.
	 */
	private static final void setVisibleRange(final int first) {
		firstVisible = first;
		int j, upperBound;
		// Odd entries of colorTable are compared. The range ends at the first entry whose value
		// exceeds the starting entry's value, or at ITEM_COUNT when none does.
		for (upperBound = colorTable[(firstVisible << 1) + 1], j = firstVisible; j < ITEM_COUNT; j++) {
			if (colorTable[(j << 1) + 1] > upperBound) {
				lastVisible = j;
				break;
			}
		}
		if (j == ITEM_COUNT) {
			lastVisible = ITEM_COUNT;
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
		for (lowerBound = colorTable[(lastVisible << 1) - 1], j = lastVisible; j-- > 0;) {
			if (colorTable[(j << 1) + 1] < lowerBound) {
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
			graphics.drawImage(iconSheet, x, y, 16 | 4);
			graphics.fillRect(x + 11, y + 2, width, 11);
			// Transforms 3, 2 and 1 are the Sprite rotate-180, mirror and mirror-rotate-180
			// values. The right end always mirrors the left at 209 - x, where 11 is the cap width.
			graphics.drawRegion(iconSheet, 0, 0, 11, 15, 3, x + 11 + width, y, 16 | 4);
		}
		graphics.drawRegion(iconSheet, 0, 0, 11, 15, 2, 209 - x, y, 16 | 4);
		graphics.fillRect(209 - x - width, y + 2, width, 11);
		graphics.drawRegion(iconSheet, 0, 0, 11, 15, 1, 198 - x - width, y, 16 | 4);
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
			left = buttonImage;
			right = arrowImage;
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
			graphics.drawRegion(cursorImage2, 0, 0, 9, 6, 1, x, topY, 0x10 | flags);
		}
		if (lastVisible < total) {
			graphics.drawImage(cursorImage2, x, bottomY, 0x10 | flags);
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
		graphics.drawImage(cardFace, x - (active << 3), y, 16 | 4);
		// The clip is reset to the full 220 by 176 screen, not to any earlier clip.
		graphics.setClip(0, 0, 220, 176);
		graphics.drawRegion(cardFace, active << 3, 0, 8, 6, 2, x2, y, 16 | 4);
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
	private static final void drawCursorRow() {
		// drawItemList erases its rows with backgroundColor, so this also sets the erase color.
		backgroundColor = 7829367;
		drawHighlightBand(listTop, listTop + itemCount * 12, (byte) 0);
	}

	/*
	 * Draws a single row of text.
	 * @param labelIndex text index
	 */
	private static final void drawTextRow(final int labelIndex, final int y) {
		setFont(bodyText, bodyBytes);
		drawText(texts[labelIndex], 110, y, 3);
		setFont(activeScreen, footerData);
	}

	/*
	 * Draws the header row with a titlebar above the list.
	 * @param labelIndex text index
	 */
	private static final void drawHeaderRow(final int labelIndex) {
		int rowY = listTop - 15;
		rowY -= 3;
		// The title bar sits 21 pixels above the list, or dragY + 28 pixels above it when dragY is
		// set.
		if (dragY != 0) {
			rowY -= dragY + 8 + 2;
		} else {
			rowY -= 3;
		}
		drawTitleBar(rowY, 5, 11, true);
		setFont(bodyText, bodyBytes);
		drawText(texts[labelIndex], 110, rowY + 7, 3);
		setFont(activeScreen, footerData);
	}

	/*
	 * Stores a two-bit value in the low bits of entry 239.
	 * @param value the value to set.
	 */
	private static final void setLastFlag(final int value) {
		// Entry 239 is the flags short of item 79 (79 * 3 + 2), so this sets that item's bits 0
		// and 1. value is not masked and must be 0 to 3, or higher flag bits change.
		shortTable[239] &= ~3;
		shortTable[239] = (short) (shortTable[239] | value);
	}

	/*
	 * Sets the level bits of an item.
	 * @param itemId the item
	 * @param level the level to set
	 */
	private static final void setItemLevel(final int itemId, final int level) {
		final int offset = itemId * 3 + 2;
		int n = shortTable[offset];
		n &= ~(0x7f << 4);
		// level is not masked. Anything over 127 spills into the higher flag bits, including the
		// disabled bit 15.
		n |= level << 4;
		shortTable[offset] = (short) n;
	}

	/*
	 * Sets the label index of an item.
	 * @param itemId the item
	 * @param index the index to set
	 */
	private static final void setItemIndex(final int itemId, final int index) {
		shortTable[itemId * 3] = (short) index;
	}

	/*
	 * Sets the disabled flag of an item.
	 * @param itemId the item to set the flag for.
	 * @param locked true to disable the item.
	 */
	private static final void setItemLocked(final int itemId, final boolean locked) {
		final int offset = itemId * 3 + 2;
		if (locked) {
			shortTable[offset] |= 0x8000;
		} else {
			shortTable[offset] &= ~0x8000;
		}
	}

	/*
	 * Sets the level of an item, or level 28 when any of the mask bits is set.
	 */
	private static final void setItemStatus(final int itemId, final byte mask, final int level) {
		if (0 == (flagBits & mask)) {
			setItemLevel(itemId, level);
		} else {
			setItemLevel(itemId, 28);
		}
	}

	/*
	 * Loads the items of the menu.
	 * @param initialTop the first y, or -1 to center the list
	 */
	private static final void loadItems(final int initialTop) {
		// -1 marks the compact form: item count followed by one item id for all rows
		boolean isFull = activeScript[0] == -1;
		short v;
		if (isFull) {
			ballLoose = true;
			itemCount = activeScript[1];
			v = activeScript[2];
			// The compact script is replaced by its expanded form, so a later call reads it as the
			// plain form.
			activeScript = new short[itemCount];
			for (int i = 0; i < itemCount; i++) {
				activeScript[i] = v;
			}
		} else {
			ballLoose = false;
			itemCount = activeScript.length;
		}
		dirBuf = new byte[itemCount];
		selectedIndex = 0;
		// Selection starts on the first enabled item. Each disabled item at the front pushes it
		// one further, and with all items disabled it ends at itemCount.
		for (int i = 0; i < itemCount; i++) {
			final int offset = activeScript[i] * 3;
			if (selectedIndex == i) {
				if (0 == (shortTable[offset + 2] & 0x8000)) {
					if (0 != (shortTable[offset + 2] & 1)) {
						// This is the cap width drawItemList uses: 4 for items with a value, 20
						// otherwise.
						dirBuf[i] = 4;
					} else {
						dirBuf[i] = 20;
					}
				} else {
					selectedIndex++;
					dirBuf[i] = 0;
				}
			} else {
				dirBuf[i] = 0;
			}
		}
		// The bound check keeps the lookup inside activeScript when every item is disabled.
		if (selectedIndex < itemCount && 1 != (shortTable[activeScript[selectedIndex] * 3 + 2] & 3)) {
			hintIndex = 299;
		} else {
			hintIndex = -1;
		}
		int additionalHeight = 0;
		firstVisible = 0;
		if (80 == listMode) {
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

	private static final void drawStatusBar() {
		if (demoMode) {
			// The bar is anchored at the right screen edge and extends 90 pixels left.
			drawButton(0, 220, frameTick, 90, 0, true);
			drawText(texts[140], 208, labelY, 10);
		}
	}

	private static final void drawItemList(final String[] ss) {
		String[] t = ss == null ? texts : ss;
		int y = listTop;
		for (int i = firstVisible; i < lastVisible; i++) {
			final int offset = activeScript[i] * 3;
			byte btnMarginType = dirBuf[i];
			byte btnStyle;
			int rightButtonPosX;
			if (0 != (shortTable[offset + 2] & 1)) {
				btnStyle = 4; // cap width when highlighted
				rightButtonPosX = 206;
			} else {
				btnStyle = 20;
				rightButtonPosX = 175;
			}
			byte style;
			if (0 != (shortTable[offset + 2] & 0x8000)) {
				style = 2;
			} else if (i == selectedIndex) {
				btnMarginType = btnStyle;
				style = 1;
			} else {
				btnMarginType = 0;
				style = 0;
			}
			graphics.setColor(backgroundColor);
			// erase bar
			graphics.fillRect(0, y, 220, 12);
			drawButton(style, 0, y, rightButtonPosX, btnMarginType, false);
			int index = 0;
			if (null == ss) {
				// When ss is given, the label index starts at 0, so rows show ss[0], or ss[i] in
				// the compact form.
				index = shortTable[offset];
			}
			if (ballLoose) {
				index += i;
			}

			drawText(t[index], btnMarginType + 12, y + 6, 4 | 2);
			if (0 != (shortTable[offset + 2] & 1)) {
				drawSelector(i, 99, 179, y + 3);
				final int level = shortTable[offset + 2] >> 4 & 0x7f;
				String text;
				if (shortTable[offset + 1] != -1) {
					// The level selects an entry of charCodes, which is added to the label base or
					// shown as a plain number.
					text = texts[shortTable[offset + 1] + charCodes[level]];
				} else {
					text = String.valueOf(charCodes[level]);
				}
				drawText(text, 143, y + 6, 3);
			}
			// The cap width drawn for each row is kept in dirBuf.
			dirBuf[i] = btnMarginType;
			y += 12;
		}
		if (80 == listMode) {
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
			graphics.drawImage(backgroundImage2, 0, bottom + 3, 32 | 4);
		}
		if (0 != (flags & 2)) {
			graphics.drawRegion(backgroundImage2, 0, 0, 12, 12, 3, 208, top - 3, 16 | 4);
		}
	}

	/*
	 * Draws one framed cell of the slot sheet.
	 */
	private static final void drawSlotFrame(final int x, final int y, final int frame, final int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, 16, 10);
		graphics.setClip(x + 1, y + 1, 15, 9);
		// fontImage is a vertical strip of 9 pixel frames, and the clip shows only the chosen
		// frame.
		graphics.drawImage(fontImage, x + 1, y + 1 - frame * 9, 16 | 4);
		graphics.setClip(0, 0, 220, 176);
	}

	/*
	 * Draws the stage infos.
	 * @param slotIndex the index of the slot
	 * @param y y
	 * @param source selects the left or right side
	 * @param passed whether the selected entry is shown instead of the slot
	 * @param initPassed whether the stats pentagon is drawn
	 */
	private static final void drawStageInfo(final int slotIndex, final int y, int source, final boolean passed,
			final boolean initPassed) {
		int lineColor;
		int x, x2;
		int textAnchor;
		// The left side is used for slot 0 when source is -1, or whenever source is 4. Otherwise
		// the text is right-aligned on the right side.
		if (-1 == source && 0 == slotIndex || 4 == source) {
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
		if (passed) {
			// entryData holds five ints per entry, and entryNames holds two strings per entry with
			// the name at the odd index.
			drawSlotFrame(x, y, entryData[selectedIndex * 5 + 1], 7829367);
			name = entryNames[(selectedIndex << 1) + 1];
			stats = entryData[selectedIndex * 5 + 3];
		} else {
			graphics.drawImage(animationImages[slotIndex], x, y, 16 | 4);
			name = labelOptions[(slotIndex << 1) + 1];
			stats = slotData[slotIndex][3];
		}
		drawText(name, x2, y + 5, textAnchor | 2);
		// five 4-bit stats drawn as a pentagon around (110, 60)
		if (initPassed) {
			graphics.setColor(lineColor);
			// Each 4-bit stat s gives a radius of 3s + 19, from 19 to 64. Since hull is scaled by
			// 64, a stat of 15 reaches the full vector. Starting from point 4 (bits 16-19) closes
			// the outline.
			final int radius = 3 * (stats >> 16 & 0xF) + 19;
			int prevX = 110 + (radius * hull[4][1] >> 6);
			int prevY = 60 + (radius * hull[4][2] >> 6);
			for (int i = 0; i < 5; i++) {
				final int pointRadius = 3 * (stats >> (i << 2) & 0xF) + 19;
				final int px = 110 + (pointRadius * hull[i][1] >> 6);
				final int py = 60 + (pointRadius * hull[i][2] >> 6);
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
}
