import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	public static final void loadGameData()
	{
		openResource("/r");
		loadBlock(0, 808);
		closeStream();
		byte sum = 0;
		paletteBytes = new byte[20];
		codeTable = new byte[30];
		int idx = 0;
		int i = 0;
		// each part holds three code bytes followed by one palette byte
		for(int part = 0; part < 10;)
		{
			if(i == 0)
			{
				int co = part * 3;
				codeTable[co++] = dataBlock[idx++];
				codeTable[co++] = dataBlock[idx++];
				codeTable[co] = dataBlock[idx++];
				i = 1;
			}
			else
			{
				paletteBytes[part] = dataBlock[idx++];
				paletteBytes[part + 10] = sum;
				sum += paletteBytes[part];
				part++;
				i = 0;
			}
		}
		// paletteBytes[10..19] hold running starts, each the sum of the counts before it; counts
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
	 * 1, offset 2: paletteBytes[11] + 2.
	 */
	public static final int decodeTileSize(int n)
	{
		if((n & 0x1000) != 0)
			return ((int)paletteBytes[10 + (n >> 8 & 0xf)]) + (n >> 6 & 0x3);
		else return ((int)paletteBytes[10 + (n >> 2 & 0xf)]) + (n & 0x3);
	}

	private static final int[] buildFrameTable(int f)
	{
		// Three header ints plus ten triples; only 30 of the record's 32 bytes are read.
		int[] fTable = new int[33];
		int fIndex = decodeTileSize(slotData[f][2]);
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
	private static final void layoutMenuItem(int ixd, int type, int i, int w, int s, boolean _f)
	{
		int ixi = ixd * 7;
		detailValues[ixi] = type;
		detailValues[ixi + 4] = textHeight(texts[type]);
		detailValues[ixi + 5] = i + 1;
		int a1 = 1;
		int ixa = 110;

		if(type == 227 || type == 230)
		{
			a1 = 4;
			ixa = 10;
		}

		if(s > 1)
		{
			detailValues[ixi + 1] = ixa;
			/* add up the text height of each entry */
			for(int sdi = 1; sdi < s; sdi++)
				detailValues[ixi + 4] += 8 + textHeight(texts[type + sdi]);

			// Text taller than the window is pinned to the top and scrolls after a 45-tick delay.
			if(detailValues[ixi + 4] > w)
			{
				dragY = w;
				detailValues[ixi + 2] = detailValues[ixi + 5] + 1;
			}
			else
			{
				if(_f) dragY = detailValues[ixi + 4] + 10;
				else dragY = w;
				detailValues[ixi + 2] = detailValues[ixi + 5] + (dragY - detailValues[ixi + 4] >> 1);
			}
			detailValues[ixi + 3] = 16 | a1;
		}
		else
		{
			detailValues[ixi + 1] = ixa;
			if(detailValues[ixi + 4] > w)
			{
				dragY = w;
				detailValues[ixi + 2] = detailValues[ixi + 5] + 1;
				detailValues[ixi + 3] = 16 | 1;
			}
			else
			{
				if(_f) dragY = detailValues[ixi + 4] + 10;
				else dragY = w;
				detailValues[ixi + 2] = i + (dragY >> 1);
				detailValues[ixi + 3] = 2 | a1;
			}
		}
		detailValues[ixi + 6] = dragY - 1;
		timerTicks = 45;
	}

	/**
	 * Only text taller than its window moves, by one pixel every other frame. Once its bottom
	 * passes the window top it restarts just below the window.
	 */
	private static final void updateMenuScroll(int ixdk)
	{
		ixdk *= 7;
		if(detailValues[ixdk + 4] > detailValues[ixdk + 6])
		{
			if(timerTicks == 0)
			{
				int di = detailValues[ixdk + 2];
				if((frameCounter2 % 2) == 0)
					di--;

				if(di + detailValues[ixdk + 4] < detailValues[ixdk + 5] + 1)
					di = detailValues[ixdk + 5] + detailValues[ixdk + 6];

				detailValues[ixdk + 2] = di;				// store the new position
			}
			else timerTicks--;							// count down the delay
		}
	}

	private static final void initTables()
	{
		arrangeFormation();
		cachedFrames[0] = buildFrameTable(0);
		cachedFrames[1] = buildFrameTable(1);
	}

	private static final void loadTitleImage()
	{
		openResource("/k");
		if((unlockMask & 1 << pageIndex) != 0)
			titleImage = loadImage(colorGrid[pageIndex][0], colorGrid[pageIndex][1]);
		else titleImage = loadImage(21748, 212);
		releaseBuffers();
	}

	private static boolean actionReady;

	private static int choiceIndex;

	public static final boolean processActionKey(boolean s)
	{
		if(8 == keyInput)
		{
			if(s)
			{
				if(currentTeam == (GameState.teamFlags & 3))
				{
					switch(choiceIndex)
					{
						case 1:
						case 2:
						case 3:
							// Choices 1-3 need a first score of at least choice+1, so choice 3
							// needs 4.
							actionReady = (choiceIndex - 1 + 2) <= GameState.scores[0];
							break;
						case 4:
							// Choice 4 needs a lead of at least 3.
							actionReady = 3 <= (-(int)GameState.scores[1] + GameState.scores[0]);
							break;
						default:
							actionReady = true;
							break;
					}
				}
				else actionReady = false;
				setState(85);
				return true;
			}
			else if(frameCounter < GameState.clock)
			{
				actionReady = false;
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
	private static final void initCodeTable(byte[] t, int i, int l)
	{
		loadBlock(i, l);

		for(i = 0; i < t.length; i++)
			t[i] = (byte)-1;

		for(i = 0; i < l; i++)
			t[dataBlock[i] & 0xff] = (byte)i;
	}

	private static Animation animation;

	private static byte[] charIndexMap;

	public static int fontHeight;

	public static final void setFont(Animation a, byte[] i)
	{
		animation = a;
		charIndexMap = i;
		fontHeight = a.frameHeight(0, 0);
	}

	public static final int charWidth(char c)
	{
		return animation.frameWidth(0, charIndexMap[(int)c]);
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
			if(((i = (int)charArray[n]) == 0x20) || (i == 0x7c))
			{
				w += 4;
				continue;
			}
			if((i = (int)charIndexMap[i]) == -1)
				i = (int)charIndexMap[0x5a];

			w += animation.frameWidth(0, i);
		}
		// Neighbouring glyphs overlap one pixel, so glyphs of 6 and 5 give 10.
		return w - (width - 1);
	}

	private static final String[] loadStringArray(char ch, int l)
	{
		int k = 0;
		String[] l_1 = new String[l];
		DataInputStream da = new DataInputStream(Navigator.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(ch)).toString()));
		for(; k < l; k++)
		{
			try
			{
				l_1[k] = da.readUTF();
			} catch (Throwable t){return null;}
		}
		return l_1;
	}

	// counts the lines separated by '|'; the separator argument is not used
	private static final int countSeparators(String s, char kdi)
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
		int l = countSeparators(s, (char)0x7c);
		// 4 pixels between lines and none after the last; fontHeight 10 and 3 lines give 38.
		return l * (fontHeight + 4) - 4;
	}

	private static final String wrapText(StringBuffer x, int l)
	{
		int k = 0;
		int d = k;
		int w = x.length();
		int sp = w;
		for(k = 1; w != k; k++)
		{
			if(' ' == x.charAt(k)) // space char
				sp = k;

			// compute width of substring from d to k
			if(202 < stringWidth(x.toString().substring(d, k + 1)))
			{
				x.setCharAt(sp, '|');
				d = sp + 1;
			}
		}
		return x.toString();
	}

	private static final void layoutMenuEntry(int i)
	{
		i *= 7;
		drawWrappedText(texts[detailValues[i]], (char)0x7c, detailValues[i + 1], detailValues[i + 2], detailValues[i + 3], i / 7);
	}

	public static final void drawWrappedText(String cl, char k, int x, int y, int g, int m)
	{
		int l = countSeparators(cl, (char)0x7c);
		int i = cl.length(), l2 = 0;

		if((g & 0x42) != 0) // VCENTER || BASELINE
		{
			// Block height is lines*fontHeight plus 4 per gap; VCENTER and BASELINE move it up by
			// half, BOTTOM by all of it.
			y = y - (l * fontHeight + (l - 1 << 2) >> 1);
		}
		else if((g & 0x20) != 0) // BOTTOM
		{
			y = y - (l * fontHeight + (l - 1 << 2));
		}

		// Clears TOP, BOTTOM and VCENTER because each line is then drawn TOP-anchored.
		g = g ^ (g & 0x32);
		int ty, th;
		// -1 means full screen; otherwise the item's window rows.
		if(m == -1)
		{
			ty = 0;
			th = 176;
		}
		else
		{
			m *= 7;
			ty = detailValues[m + 5];
			th = detailValues[m + 6];
		}
		GameCanvas.graphics.setClip(0, ty, 220, th);
		while(l2 < i && y < ty + th)
		{
			int end;
			if((end = cl.indexOf(0x7c, l2)) == -1)
				end = i;
			// Lines wholly above the window are skipped, and the loop stops below it.
			if(y + fontHeight >= ty)
				drawText(cl.substring(l2, end), x, y, g | 0x10);
			l2 = end + 1;
			y += fontHeight + 4;
		}
		// The full-screen clip is restored for later drawing.
		GameCanvas.graphics.setClip(0, 0, 220, 176);
	}

	public static final void drawText(String c, int x, int y, int anchor)
	{
		char[] chars = new char[c.length()];
		int[][] glyphs = new int[chars.length][2];
		int cw = 0;
		int i = 0;
		c.getChars(0, chars.length, chars, 0);
		for(i = 0; i < chars.length; i++)
		{
			if(chars[i] == ' ' || chars[i] == '|')
			{
				glyphs[i][0] = -1;
				glyphs[i][1] = 4;
				cw += 4;
				continue;
			}
			if((glyphs[i][0] = charIndexMap[chars[i] & 0xff]) == -1)
				glyphs[i][0] = charIndexMap[0x5a];
			glyphs[i][1] = animation.frameWidth(0, glyphs[i][0]);
			cw += glyphs[i][1];
		}

		cw -= chars.length - 1;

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
			x = x - (cw >> 1);
		}
		else if((anchor & 0x8) != 0) // RIGHT
		{
			x = x - cw;
		}

		for(i = 0; i < chars.length; i++)
		{
			if(glyphs[i][0] != -1)
			{
				// Frame and offset are set directly before each draw.
				animation.frame = glyphs[i][0];
				animation.frameOffset = animation.frameBase +
				animation.frame * (4 * animation.frameStride);

				animation.draw(x, y, 0, false);
			}
			// Steps one pixel less than the glyph width to match the overlap in cw.
			x += glyphs[i][1] - 1;
		}
	}

	private static final byte[] buildSaveHeader()
	{
		// The version hash is stored big-endian in bytes 0-3 and the counts as 16-bit pairs, so
		// higher bits are dropped.
		int v = midlet.getAppProperty("MIDlet-Version").hashCode();
		byte[] prefs = new byte[21];
		prefs[0] = (byte)(v >> 24);
		prefs[1] = (byte)(v >> 16);
		prefs[2] = (byte)(v >> 8);
		prefs[3] = (byte)v;
		prefs[4] = phase;
		prefs[5] = (byte)charCodes[4];
		// Packs four codes into one byte at bit 0, bit 1, bit 2 and bit 4; values wider than their
		// slot overlap.
		prefs[6] = (byte)(charCodes[0xa] + (charCodes[8] << 1) + (charCodes[2] << 2) + (charCodes[0] << 4));
		prefs[7] = difficulty;
		prefs[8] = lastCommand;
		prefs[9] = (byte)fadeTarget;
		prefs[10] = flagBits;
		prefs[11] = (byte)(countA >> 8);
		prefs[12] = (byte)countA;
		prefs[13] = (byte)(countB >> 8);
		prefs[14] = (byte)countB;
		prefs[15] = (byte)(countC >> 8);
		prefs[16] = (byte)countC;
		prefs[17] = (byte)(countD >> 8);
		prefs[18] = (byte)countD;
		prefs[19] = (byte)(unlockMask >> 8);
		prefs[20] = (byte)unlockMask;
		return prefs;
	}

	public static final void saveSettings()
	{
		saveRecord("cnf", buildSaveHeader(), 21);
	}

	private static RecordStore recordStore;

	private static short checksum;

	private static int[] bonusTable2;

	public static int frameCounter2;

	private static final void saveProgress()
	{
		byte[] data = new byte[262];
		data[0] = (byte)cardCount;
		data[1] = (byte)(checksum >> 8);
		data[2] = (byte)checksum;
		int seed = slotData[currentTeam][3];
		data[3] = (byte)(seed >> 16);
		data[4] = (byte)(seed >> 8);
		data[5] = (byte)seed;
		int i = 6, nameOffset = 54;
		for(int j = 0; j < 16; j++)
		{
			int index = frameIndices[j];
			data[i++] = (byte)(index >> 16);
			data[i++] = (byte)(index >> 8);
			data[i++] = (byte)index;
			int length;
			if(frameNames[j] != null)
			{
				// Uses the platform default encoding; the length is kept in one byte.
				byte[] bytes = frameNames[j].getBytes();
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
		flagBits |= 0x20;
		saveSettings();
	}

	private static final void deleteProgress()
	{
		flagBits &= ~0x20;
		fadeTarget &= ~4;
		String s = "et";
		// A failed delete is ignored; the flags are still cleared and saved.
		try
		{
			RecordStore.deleteRecordStore(s);
		}
		catch(Throwable t)
		{
		}
		saveSettings();
	}

	private static final byte[] loadCompressedTable(boolean b)
	{
		byte[] closedBwall = new byte[25];
		openResource("/m");
		loadBlock(1188, 919);
		closeStream();
		activePlayer = (int)dataBlock[offsets[0]] & 0xff;
		int i = offsets[0] + 1;
		openResource("/o");
		loadSecondBlock(0, 23292);
		closeStream();
		int[] offs = new int[5];
		int[] step = new int[5];
		int n;
		for(n = 0; n < 5; n++)
			step[n] = BitReader.nextInt(activePlayer);
		n = 0;
		int a = 0;
		for(;a < activePlayer; a++)
		{
			for(int j = 0; j < 5; j++)
			{
				if(step[j] == a)
					offs[n++] = (((int)dataBlock[i++] & 0xff) << 8) | ((int)dataBlock[i++] & 0xff);
			}
		}
		releaseBuffers();
		int[] results = offs;
		int idx = 0;
		for(a = 0; a < 5; a++)
		{
			closedBwall[idx] = (byte)a; idx++;
			closedBwall[idx] = (byte)(results[a] >> 8); idx++;
			closedBwall[idx] = (byte)results[a]; idx++;
			if(b)
			{
				closedBwall[idx] = (byte)(attackBonuses[a] >> 8); idx++;
				closedBwall[idx] = (byte)attackBonuses[a]; idx++;
			}
			else
			{
				closedBwall[idx] = (byte)(authorIds[a] >> 8); idx++;
				closedBwall[idx] = (byte)authorIds[a]; idx++;
			}
		}
		return closedBwall;
	}

	private static final void loadBonusTable(boolean x)
	{
		byte[] data;

		if(x)
			data = loadRecord("fgc");
		else data = loadRecord("fkc");

		bonusTable2 = new int[15];
		int j = 0;
		for(int i = 0; i < 25; i += 5)
		{
			// The first byte is signed; the two 16-bit fields are unsigned.
			bonusTable2[j] = (int)data[i];
			bonusTable2[j + 1] = (((int)data[i + 1] & 0xff) << 8) + (((int)data[i + 2]) & 0xff);
			bonusTable2[j + 2] = (((int)data[i + 3] & 0xff) << 8) + (((int)data[i + 4]) & 0xff);
			j += 3;
		}
	}

	private static byte phase;

	private static int outputPos, codeBits, recordCount, extraRows, groupSize;

	private static int literalBits, extraBits;

	private static byte[] cardOrder;

	public static byte[] outputBuffer;

	private static byte flagBits2;

	private static boolean decodeFinished;

	private static final int getModeCode()
	{
		switch(cursorMode)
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

	private static int[] cardStats;

	private static boolean hasCustom, extendedMode;

	private static int[] angleTable, cellEntries;

	private static byte[] edgeDeltas;

	private static short[] cardValues;

	private static final void initDecoder(byte fl)
	{
		int s;
		int size;
		decodeFinished = false;
		outputPos = 0;
		extraBits = 0;
		extraRows = 0;
		flagBits2 = 0;
		cellEntries = null;
		// For these modes s is the group size and codeBits, literalBits and extraBits set the bit
		// widths.
		if((keyInput & 0xa00) != 0)
		{
			int m;
			if(cursorMode < 6)
			{
				flagBits2 |= 1;
				switch(cursorMode)
				{
					case 3:
						s = 16;
						codeBits = 6;
						literalBits = 2;
						extraBits = 3;
						break;
					case 4:
						s = 32;
						codeBits = 10;
						literalBits = 1;
						extraBits = 6;
						flagBits2 |= 6;
						break;
					case 5:
						s = 48;
						extraRows = 8;
						codeBits = 11;
						literalBits = 1;
						extraBits = 6;
						flagBits2 |= 6;
						break;
					default:
						s = 32;
						codeBits = 7;
						literalBits = 3;
						extraBits = 3;
						break;
				}
				// An explicit fl replaces the flags chosen above.
				if(fl != -1)
					flagBits2 = fl;
				if((flagBits2 & 1) != 0)
				{
					m = 7;
					recordCount = s;
					cardOrder = new byte[s];
					int i = recordCount;
					while(i-- > 0)
						cardOrder[i] = (byte)i;
					if((flagBits2 & 2) != 0)
						edgeDeltas = new byte[(recordCount >> 2) * 18];
					charCodes[12] = 0;
				}
				else
				{
					m = 3;
					// Without flag 1, half the group plus the extra rows is used; mode 5 gives
					// (48>>1)+8 = 32.
					s = (s >> 1) + extraRows;
					extraRows = 0;
					if((flagBits2 & 0x20) != 0)
					{
						// The shift is capped by cardCount. Mode 4 with cardCount of 8 or more
						// gives 16 >> (10-2-6) = 4 records.
						if(cardCount >= codeBits - 2)
							recordCount = s >> codeBits - 2 - extraBits;
						else recordCount = s >> cardCount - extraBits;
						cardOrder = new byte[recordCount];
					}
					else recordCount = s;
					if((flagBits2 & 4) == 0)
						charCodes[12] = 1;
					else charCodes[12] = 0;
				}
			}
			else
			{
				m = 3;
				s = 16;
				recordCount = 16;
				codeBits = 4;
				literalBits = 3;
				charCodes[12] = 1;
			}
			size = s * m;
		}
		else
		{
			if(keyInput == 1024)
			{
				s = 16;
				size = 112;
				codeBits = 15;
				extendedMode = false;
				angleTable = new int[16];
				cardOrder = new byte[16];
				int i = 16;
				while(i-- > 0)
					cardOrder[i] = (byte)i;
				hasCustom = false;
			}
			else
			{
				if(cursorMode >= 6)
				{
					s = 20;
					codeBits = 38;
					flagBits2 |= 4;
				}
				else
				{
					s = 16;
					codeBits = 15;
				}
				size = s * 7;
				cardOrder = new byte[s];
				int i = s;
				while(i-- > 0)
					cardOrder[i] = (byte)i;
			}
			recordCount = s;
			literalBits = 0;
			charCodes[12] = 0;
		}
		// Three stats per group member; mode 5 with flag 1 gives 56 members.
		groupSize = s + extraRows;
		cardStats = new int[groupSize * 3];
		cardValues = new short[size];
	}

	private static final void releaseDecoder()
	{
		cardStats = null;
		cardValues = null;
		cardOrder = null;
		outputBuffer = null;
		choiceData = null;
		edgeDeltas = null;
		angleTable = null;
		cellEntries = null;
		flagBits2 = 0;
		hasCustom = false;
		extendedMode = false;
	}

	private static byte[] choiceData;

	private static int[] detailValues;

	private static int dragY;

	private static int pageIndex;

	private static int timerTicks;

	private static final void copyStringEntry(int iii, int slot, String[] x, int[] stats, int l)
	{
		if(iii == l)
			chosenIndex = slot;
		x[slot] = entryNames[iii];
		iii *= 3;
		slot *= 3;
		stats[slot] = cardStats[iii];
		stats[slot + 1] = cardStats[iii + 1];
		stats[slot + 2] = cardStats[iii + 2];
	}

	private static int activePlayer;

	private static int chosenIndex;

	public static int currentTeam;

	public static int[][] slotData;

	public static byte[] codeTable;

	public static byte[] paletteBytes;

	public static byte[] formationBytes;

	private static final void initStringPool(int d, String[] x, int[] y)
	{
		recordCount = d;
		extraRows = 0;
		groupSize = recordCount + extraRows;
		entryNames = x;
		cardStats = y;
		cardValues = new short[d * 3];
	}

	private static int[] cachedFrames[];

	private static final String readPooledString(int offset)
	{
		try
		{
			// Skips the first length-prefixed field; the +2 covers the length prefix that readUTF
			// expects.
			int i = offset + 149;
			int len = ((int)dataBlock[i] & 0xff) << 8;
			len |= (int)dataBlock[i + 1] & 0xff;
			i += len + 2;
			len = ((int)dataBlock[i] & 0xff) << 8;
			len |= (int)dataBlock[i + 1] & 0xff;
			len += 2;
			DataInputStream fileinputstream = new DataInputStream(new ByteArrayInputStream(dataBlock, i, len));
			return DataInputStream.readUTF(fileinputstream);
		}
		catch(Throwable t)
		{
			return null;
		}
	}

	private static String[] frameNames;

	private static String[] entryNames;

	private static int[] frameIndices;

	private static final void loadStringPool()
	{
		// The pool loads only once while entryNames is set.
		if(entryNames != null)
			return;
		openResource("/o");
		loadBlock(0, 23292);
		closeStream();
		entryNames = new String[groupSize];
		for(int i = 0; i < groupSize; i++)
			entryNames[i] = readPooledString(cardStats[i * 3]);
		releaseBuffers();
	}

	private static MIDlet midlet;

	public static Graphics graphics;

	public static boolean demoMode;

	public static byte[] dataBlock;

	private static InputStream resourceStream;

	public static short keyInput;

	private static int fadeTarget;

	public static String[] texts;

	private static byte flagBits;

	private static int frameCounter;

	public static int cursorMode;

	private static short unlockMask;

	public static byte difficulty;

	private static int gameWidth;

	private static int gameHeight;

	private static byte lastCommand;

	private static int lineSpacing;

	private static int cardCount;

	private static int countA;
	private static int countB;
	private static int countC;
	private static int countD;

	private static int[] offsets;

	private static final int[] attackBonuses;
	private static final int[] authorIds;
	private static final int[][] slotMatrix;
	private static int[][] colorGrid;

	private static Image titleImage;

	private static int cornerY;
	private static final String[] labels;
	private static final int[] cellWidths;
	public static Image animationImages[];
	private static Image pitchImage;
	public static Image iconImage;
	private static int startX;

	public static final int charCodes[];

	private static short shortTable[];
}
